package com.ralvaro.dmvc;

import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

/**
 * Declares no members of its own; all behaviour comes from ReadDatabaseProvider.
 */
public class DatabaseContentProvider extends ReadDatabaseProvider {

}
