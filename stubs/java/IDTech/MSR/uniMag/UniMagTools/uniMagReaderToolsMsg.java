/*
 * Stand-in for IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg of the IDTech UniMag card
 * reader SDK, which no package registry serves. The stand-in reader has no firmware tools, so
 * it calls none of the firmware callbacks and the interface declares none.
 */
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {
}
