package cytetro;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small data sets: an octahedron whose polygon i (0-based) has its centre in octant i,
 * with the map "Albedo" = 10 * i.
 */
public class TestData {

	public static final String OCTAHEDRON = "# octahedron\nv 1 0 0\nv -1 0 0\nv 0 1 0\nv 0 -1 0\nv 0 0 1\nv 0 0 -1\n"
			+ "f 1 3 5\nf 3 2 5\nf 2/1 4/1 5/1\nf 4/1/1 1/1/1 5/1/1\nf 3 1 6\nf 2 3 6\nf 4 2 6\nf 1 4 6\n";

	public static final String ALBEDO = "Albedo\npercent\n0\n10\n20\n30\n40\n50\n60\n70\n";

	public static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The octahedron as shape.obj, Albedo in MapData, and the given setting file. */
	public static File dataSet(File dir, String settings) throws IOException {
		write(dir, "shape.obj", OCTAHEDRON);
		write(dir, "MapData/albedo.txt", ALBEDO);
		write(dir, "CyteTro_setting.txt", settings);
		return dir;
	}
}
