package com.torvezo.checkpoint.utils;

/**
 * Table model contract: each model supplies the SQL that creates and drops its own table.
 */
public interface SqliteDao {
    /*Return create table statement */
    public String createTable();

    /*Return drop table statement */
    public String dropTable();
}
