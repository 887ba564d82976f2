/*
 * String constants recording the dependency framework's build number, framework version and
 * protocol version.
 */
package ru.pelraro.mrgsdependencies;

public class MRGSDependenciesVersion {
    public static final String FRAMEWORK_BUILD = "11167";
    public static final String FRAMEWORK_VERSION = "3.8.130";
    public static final String PROTOCOL_VERSION = "1.0";
}
