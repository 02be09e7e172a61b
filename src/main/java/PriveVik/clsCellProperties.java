package PriveVik;

/**
 * One cell of the board. Each array has one entry per layer, and -1 marks an empty layer.
 */
public class clsCellProperties {

	public int[] iAryActionCode;

	/**
	 * Indexed like iAryActionCode. The tests use five layers, 0 to 4.
	 */
	public int[] iAryActorImgID;
}
