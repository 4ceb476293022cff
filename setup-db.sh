#!/bin/bash
# Installs and starts Firebird 3, sets SYSDBA's password to the code's default (masterkey), adds
# the alias AXESSODB and creates the database from the schema. Runs again without harm. As root.
set -e
cd "$(dirname "$0")"
DB=/var/lib/firebird/3.0/data/axessodb.fdb
CONF=/etc/firebird/3.0
if ! command -v isql-fb >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server firebird3.0-utils
fi
grep -q '^AXESSODB' $CONF/databases.conf || echo "AXESSODB = $DB" >> $CONF/databases.conf
listening() { (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; }
if ! listening; then
	mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
	su firebird -s /bin/sh -c '/usr/sbin/fbguard -daemon -forever'
	for I in $(seq 30); do listening && break; sleep 1; done
fi
. $CONF/SYSDBA.password
if [ ! -f $DB ]; then
	echo "CREATE DATABASE 'localhost:AXESSODB';" | isql-fb -q -user SYSDBA -password "$ISC_PASSWORD"
	isql-fb -q -user SYSDBA -password "$ISC_PASSWORD" -i src/main/resources/axessodb.sql localhost:AXESSODB
fi
if [ "$ISC_PASSWORD" != masterkey ]; then
	echo "ALTER USER SYSDBA PASSWORD 'masterkey';" | isql-fb -q -user SYSDBA -password "$ISC_PASSWORD" localhost:AXESSODB
	sed -i 's/^ISC_PASSWORD=.*/ISC_PASSWORD="masterkey"/' $CONF/SYSDBA.password
fi
