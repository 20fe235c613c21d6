/*
 * Carries a major and a minor status code as public bytes.
 */
package unnamed;

public final class StatusEvent {
  
  public byte major;
  public byte minor;
    
  public StatusEvent(byte major, byte minor, Object source) {
    this.major = major;
    this.minor = minor;
  }

}
