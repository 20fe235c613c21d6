package unnamed;

/**
 * Interface for node heirarchy
 */
public interface Node extends DataElement {
}
