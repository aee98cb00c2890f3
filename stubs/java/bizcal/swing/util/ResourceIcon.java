package bizcal.swing.util;

import javax.swing.ImageIcon;

/**
 * Stand-in for the bizcal library's icon read from the class path.
 */
public class ResourceIcon extends ImageIcon {

	private static final long serialVersionUID = 1L;

	public ResourceIcon(String path) {
		super(ResourceIcon.class.getResource(path));
	}
}
