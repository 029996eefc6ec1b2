#!/usr/bin/env bash
# Starts the Active Directory domain controller the LDAP/AD tests use: Samba on 127.0.0.1 (LDAP 389, LDAPS 636),
# domain example.test (NetBIOS EXAMPLE), administrator EXAMPLE\Administrator / Adm1n-Passw0rd, with the tree of
# directory.ldif and 600 computers in OU=Bulk (more than one 500-entry page).
# Runs as root; needs the Debian packages samba-ad-dc and ldap-utils. Idempotent: a running DC made from the same
# files is left alone, any other DC this script made is stopped and made anew. Stop it: kill "$(cat $AD_TEST_DIR/run/samba.pid)".
set -euo pipefail

here=$(cd "$(dirname "$0")" && pwd)
dir=${AD_TEST_DIR:-/var/tmp/fspms-test-ad}
admin='EXAMPLE\Administrator'
password='Adm1n-Passw0rd'
base='DC=example,DC=test'
stamp=$(cat "$0" "$here/directory.ldif" | sha1sum | cut -d' ' -f1)

ready() {
    ldapsearch -x -H ldap://127.0.0.1 -D "$admin" -w "$password" -b '' -s base dn >/dev/null 2>&1
}

if [ "$(cat "$dir/stamp" 2>/dev/null)" = "$stamp" ] && ready; then
    echo "Samba AD test DC already running"
    exit 0
fi

if [ -f "$dir/run/samba.pid" ]; then
    pid=$(cat "$dir/run/samba.pid")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
fi
rm -rf "$dir"

samba-tool domain provision --targetdir="$dir" --realm=EXAMPLE.TEST --domain=EXAMPLE --server-role=dc \
    --dns-backend=NONE --host-name=dc1 --adminpass="$password" \
    --option="interfaces=lo" --option="bind interfaces only=yes" --option="server services=ldap" >"$dir.provision.log" 2>&1 \
    || { cat "$dir.provision.log"; exit 1; }
mkdir -p "$dir/run" "$dir/log"
# Simple binds over plain LDAP, as the program makes them.
sed -i "s|^\[global\]\$|[global]\n\tldap server require strong auth = no\n\tpid directory = $dir/run\n\tlog file = $dir/log/log.%m|" \
    "$dir/etc/smb.conf"
samba -s "$dir/etc/smb.conf" -D

for _ in $(seq 300); do ready && break; sleep 0.2; done
ready || { echo "Samba AD test DC did not start; see $dir/log" >&2; exit 1; }

# Passwords can only be set over TLS.
LDAPTLS_REQCERT=never ldapadd -x -H ldaps://127.0.0.1 -D "$admin" -w "$password" -f "$here/directory.ldif" >/dev/null

for i in $(seq -w 1 600); do
    printf 'dn: CN=BULK%s,OU=Bulk,%s\nobjectClass: computer\nsAMAccountName: BULK%s$\n\n' "$i" "$base" "$i"
done | ldapadd -x -H ldap://127.0.0.1 -D "$admin" -w "$password" >/dev/null

# PM Operators becomes rroe's primary group: primaryGroupID is the RID, the last sub-authority of the group's SID.
rid=$(ldapsearch -LLL -x -H ldap://127.0.0.1 -D "$admin" -w "$password" -b "CN=PM Operators,OU=Groups,$base" -s base objectSid \
    | sed -n 's/^objectSid:: //p' | base64 -d | tail -c 4 | od -An -tu4 | tr -d ' ')
printf 'dn: CN=Richard Roe,OU=People,%s\nchangetype: modify\nreplace: primaryGroupID\nprimaryGroupID: %s\n' "$base" "$rid" \
    | ldapmodify -x -H ldap://127.0.0.1 -D "$admin" -w "$password" >/dev/null

echo "$stamp" >"$dir/stamp"
echo "Samba AD test DC running on 127.0.0.1"
