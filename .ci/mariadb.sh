#!/usr/bin/env bash
# Installs MariaDB from Debian when it is missing, starts it on 127.0.0.1 when it is not running, creates the test
# database and user, and prints the export lines the MySQL-dialect tests read. Safe to run again.
# Use: eval "$(bash .ci/mariadb.sh)"
set -euo pipefail
port="${RDQ_TEST_MYSQL_PORT:-3306}"
db="${RDQ_TEST_MYSQL_DB:-rdq_test}"
user="${RDQ_TEST_MYSQL_USER:-rdq}"
pass="${RDQ_TEST_MYSQL_PASSWORD:-rdq}"
sock=/run/mysqld/mysqld.sock
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq >&2
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >&2
fi
if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >&2
    nohup mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port="$port" \
        --socket="$sock" >/tmp/rdq-mariadb.log 2>&1 &
    for _ in $(seq 1 60); do
        mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb --socket="$sock" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'localhost';
SQL
echo "export RDQ_TEST_MYSQL_URL=jdbc:mariadb://127.0.0.1:$port/$db"
echo "export RDQ_TEST_MYSQL_USER=$user"
echo "export RDQ_TEST_MYSQL_PASSWORD=$pass"
