/*
 * Exposes UuidProvider under this package's name, adding nothing to it.
 */
package com.ralvaro.dmvc;

import com.ralvaro.dmvc.deviceid.UuidProvider;

public class AppIdProvider extends UuidProvider {

}
