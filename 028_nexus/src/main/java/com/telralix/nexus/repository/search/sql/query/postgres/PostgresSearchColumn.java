package com.telralix.nexus.repository.search.sql.query.postgres;

import java.util.Optional;

/**
 * Supported search column as defined in relational tables.
 *
 */
class PostgresSearchColumn
{
 private final Optional<String> columnName;

 private final Optional<String> sortColumnName;

 //a Postgres column that supports only exact searching
 PostgresSearchColumn(String columnName) {
   // The search column doubles as the sort column.
   this(columnName, columnName);
 }

 //a Postgres column that uses a separate column for sorting
 PostgresSearchColumn(String searchColumnName, String sortColumnName) {
   // A null search column name is rejected here.
   this.columnName = Optional.of(searchColumnName);
   // A null sort column name leaves sorting unsupported.
   this.sortColumnName = Optional.ofNullable(sortColumnName);
 }

 protected PostgresSearchColumn(Optional<String> columnName, Optional<String> sortColumnName) {
   this.columnName = columnName;
   this.sortColumnName = sortColumnName;
 }

 String getExactColumnName() {
   // Without an exact column this falls through to the full-text lookup, which throws unless
   // overridden.
   return columnName.orElseGet(this::getFullTextColumn);
 }

 String getFullTextColumn() {
   throw new UnsupportedOperationException(columnName + " does not support full text");
 }

 Optional<String> getSortColumnName() {
   return sortColumnName;
 }

 boolean supportsExact() {
   return columnName.isPresent();
 }

 boolean supportsFulltext() {
   return false;
 }
}
