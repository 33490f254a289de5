#!/usr/bin/env bash
# Installs (if missing) and starts PostgreSQL from Debian's packages on localhost:5432, with the
# statistics database the tests use: database ml_statistics, user vds, password vds.
set -euo pipefail

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
    pg_createcluster "$version" main
fi
pg_ctlcluster "$version" main start || true

for i in $(seq 1 30); do
    su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break
    sleep 1
done

su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='vds'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"create user vds with password 'vds'\""
su postgres -c "psql -qtAc \"select 1 from pg_database where datname='ml_statistics'\"" | grep -q 1 \
    || su postgres -c "createdb -O vds ml_statistics"
