#!/bin/sh
# Stand-in for the USB token and its PKCS#11 driver: provisions opencryptoki's soft token
# (slot 3) with an RSA key and a self-signed certificate, then prints what a run or test
# needs: library, slot, user PIN and the certificate's serial in hex.
# Re-running it wipes the token and makes a new key; that needs no other process to have a
# session open with the token. `token.sh unlock` only unlocks a user PIN locked by wrong PINs.
set -e
LIBRARY=$(ls /usr/lib/*/pkcs11/libopencryptoki.so | head -n 1)
SLOT=3
PIN=123456
SO_PIN=87654321
if [ "$1" = unlock ]; then
	pkcsconf -c $SLOT -u -S $SO_PIN -n $PIN >/dev/null
	exit
fi
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
pgrep -x pkcsslotd >/dev/null || pkcsslotd
echo SignerToken | pkcsconf -c $SLOT -I -S $SO_PIN >/dev/null
pkcsconf -c $SLOT -u -S $SO_PIN -n $PIN >/dev/null
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 365 -alias signer \
	-dname "CN=Test Signer, O=Rentatix, ST=Telangana, OID.2.5.4.17=500001" \
	-keystore "$work/signer.p12" -storetype PKCS12 -storepass $PIN -keypass $PIN 2>/dev/null
printf 'name=SignerToken\nlibrary=%s\nslot=%s\n' "$LIBRARY" $SLOT > "$work/token.cfg"
keytool -importkeystore -noprompt -srckeystore "$work/signer.p12" -srcstoretype PKCS12 -srcstorepass $PIN \
	-destkeystore NONE -deststoretype PKCS11 -deststorepass $PIN \
	-addprovider SunPKCS11 -providerArg "$work/token.cfg" >/dev/null 2>&1
echo "library=$LIBRARY"
echo "slot=$SLOT"
echo "pin=$PIN"
echo "serial=$(keytool -list -v -keystore "$work/signer.p12" -storetype PKCS12 -storepass $PIN | sed -n 's/^Serial number: //p')"
