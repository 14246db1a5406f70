/*
 * Stand-in for IDTech.MSR.XMLManager.StructConfigParameters of the IDTech UniMag card reader SDK,
 * which no package registry serves. Its callers only pass it on (the result of an auto-config),
 * so it holds nothing.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
