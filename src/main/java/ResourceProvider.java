/**
 * Declares one factory method that builds a Renderable screen for a given byte identifier.
 */
public interface ResourceProvider {
	public Renderable createScreen(byte id);
}
