package cytetro.model;

/**
 * The directional light: its position (homogeneous, w = 0) in model space and its colors.
 */
public class Light {

	/**
	 * Start position: from the viewer's side; far enough out that the light direction line leaves
	 * the model.
	 */
	private static final float[] START_POSITION = {0.0f, 0.0f, 100.0f, 0.0f};

	private float[] currentPosition = START_POSITION.clone();
	private float[] specular = {0.2f, 0.2f, 0.2f, 1.0f};
	private float[] diffuse = {0.8f, 0.8f, 0.8f, 1.0f};
	private float[] ambient = {0.2f, 0.2f, 0.2f, 1.0f};

	public float[] getCurrentPosition() {
		return this.currentPosition.clone();
	}

	public void resetCurrentPosition() {
		this.currentPosition = START_POSITION.clone();
	}

	public void setCurrentPosition(float[] position) {
		this.currentPosition = position.clone();
	}

	/**
	 * The start position turned by the rotation.
	 */
	public void setCurrentPosition(Rotate rotate) {
		this.currentPosition = rotate.translate(START_POSITION);
	}

	public float[] getSpecular() {
		return this.specular;
	}

	public float[] getDiffuse() {
		return this.diffuse;
	}

	public float[] getAmbient() {
		return this.ambient;
	}

	/**
	 * Off leaves no diffuse term and a strong ambient one, so the map colors show unshaded.
	 */
	public void changeDiffuse(boolean isOff) {
		float d = isOff ? 0.0f : 0.8f;
		float a = isOff ? 0.8f : 0.2f;
		this.diffuse = new float[] {d, d, d, 1.0f};
		this.ambient = new float[] {a, a, a, 1.0f};
	}
}
