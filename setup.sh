#!/bin/sh
# Set-up, run as root from anywhere: installs the Debian packages the jobs call, starts
# PostgreSQL, creates the role and database that conf/clouddird.cf names, loads the schema
# (dropping the old data) and installs the sendmail stand-in where no sendmail exists.
set -e
cd "$(dirname "$0")"

if ! command -v pdflatex >/dev/null || ! command -v miltertest >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends texlive-latex-base miltertest
fi

pg_ctlcluster 15 main start >/dev/null 2>&1 || pg_ctlcluster 15 main status >/dev/null

conf() { sed -n "s/^$1=//p" conf/clouddird.cf; }
DB_NAME=$(conf db-name)
DB_USER=$(conf db-user)
DB_PASSWORD=$(conf db-password)

psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" = 1 ] ||
	psql_admin -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
[ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" = 1 ] ||
	psql_admin -c "CREATE DATABASE \"$DB_NAME\" OWNER \"$DB_USER\""
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD="$DB_PASSWORD" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$DB_USER" -d "$DB_NAME" \
	-f src/main/sql/schema.sql

[ -e /usr/sbin/sendmail ] || install -m 755 stubs/sendmail /usr/sbin/sendmail
