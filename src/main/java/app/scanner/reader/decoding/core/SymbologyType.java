/*
 * Enumerates the barcode symbologies a decoded result can report, each constant carrying a
 * readable label that both getLabel and toString return, so printing a constant shows its display
 * name instead of its Java name.
 */
package app.scanner.reader.decoding.core;

public enum SymbologyType {
	/**
	 * UNKNOWN is the only constant whose second argument is empty.
	 */
	UNKNOWN("Unknown", ""),
	DATAMATRIX("Data Matrix", "SYMBOL.DATAMATRIX"),
	QR("QR", "SYMBOL.QR"),
	C128("Code 128", "SYMBOL.C128"),
	UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"),
	C11("Code 11", "SYMBOL.C11"),
	C39("Code 39", "SYMBOL.C39"),
	C93("Code 93", "SYMBOL.C93"),
	I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"),
	CODABAR("Codabar", "SYMBOL.CODABAR"),
	EAN_UCC("EAN-UCC", "SYMBOL.EAN-UCC"),
	PHARMACODE("Pharmacode", "SYMBOL.PHARMACODE"),
	MAXICODE("MaxiCode", "SYMBOL.MAXICODE"),
	PDF417("PDF417", "SYMBOL.PDF417"),
	MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"),
	DATABAR("Databar", "SYMBOL.DATABAR"), 
	PLANET("PLANET", "SYMBOL.PLANET"),
	POSTNET("POSTNET", "SYMBOL.POSTNET"),
	FOUR_STATE_JAP("Japan Post", "SYMBOL.4STATE-JAP"),
	FOUR_STATE_AUS("Australia Post", "SYMBOL.4STATE-AUS"),
	FOUR_STATE_UPU("UPU", "SYMBOL.4STATE-UPU"),
	FOUR_STATE_IMB("IMB", "SYMBOL.4STATE-IMB"),
	VERICODE("VERICODE", "SYMBOL.VERICODE"),
	RPC("RPC", "SYMBOL.RPC"),	
	MSI("MSI", "SYMBOL.MSI"),
	AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"),	
	DOTCODE("DotCode", "SYMBOL.DOTCODE"),	
	C25("Code 25", "SYMBOL.C25"),
	C39_CONVERT_TO_C32("C39 to C32","SYMBOL.C39-CONVERT-TO-C32"),
	OCR("OCR", "SYMBOL.OCR"),
	FOUR_STATE_RMC("RMC", "SYMBOL.4STATE-RMC"),
	TELEPEN("Telepen", "SYMBOL.TELEPEN");



	private String label;

	private SymbologyType(String label, String commandString) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Overridden so string concatenation and list displays show the label, e.g. C128 prints as
	 * Code 128.
	 */
	@Override
	public String toString() {
		return label;
	}

}
