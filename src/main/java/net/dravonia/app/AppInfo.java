package net.dravonia.app;

/**
 * Name, description and version text of the app.
 */
public interface AppInfo {

    String getAppName();

    String getAppDesc();

    String getAppVersionInfo();
}
