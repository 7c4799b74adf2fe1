/*
 * Empty class whose constructor is package-private, so only this package can create it.
 */
package com.priroren.zdownload.setting;

public class SettingUtils {

    SettingUtils(){}

}
