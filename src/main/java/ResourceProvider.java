public interface ResourceProvider {
	public Renderable getResource(byte w);
}
