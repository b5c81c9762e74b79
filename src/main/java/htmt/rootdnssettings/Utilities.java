/*
 * An empty public class with no declared members.
 */
package htmt.rootdnssettings;

public class Utilities {
}
