/*
 * Creates new XmlDocument and DocumentCodec objects through static methods; the lazily created
 * singleton instance holds no state.
 */
package unnamed;

public final class ServiceFactory {
    private static ServiceFactory instance;

    private ServiceFactory() { }

    public static synchronized ServiceFactory getInstance() {
        if (instance == null) instance = new ServiceFactory();
        return instance;
    }

    public static XmlDocument createContext() {
        return new XmlDocument();
    }

    public static DocumentCodec createModel() {
        return new DocumentCodec();
    }

}
