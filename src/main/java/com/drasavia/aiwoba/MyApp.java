/*
 * Application class that keeps all behavior of the shared aiwobac application class unchanged.
 */
package com.drasavia.aiwoba;

public class MyApp extends com.drasavia.aiwobac.MyApp {
}
