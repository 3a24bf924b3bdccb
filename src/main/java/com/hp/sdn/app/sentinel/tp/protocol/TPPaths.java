/*
 * Request paths, as constants, for authentication and database-info calls to the server.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

public interface TPPaths {
    String AUTH_PATH = "/TMC/repSMAuthenticate";
    String INFO_DB_PATH = "/TMC/repSMDBInfo";
}
