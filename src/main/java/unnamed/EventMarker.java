/*
 * Marker type: a DataElement that declares nothing of its own.
 */
package unnamed;

public interface EventMarker extends DataElement {
}
