package com.brilator.mdt.message;

/**
 * Represents the message that is received from the CDT server application.
 */
public class CdtMessage {
	/* Define start of separator. */
	public static final String CDT_SOS = "SOS";

	/* Defines the separator to be used to separate each field in the message. */
	public static final String CDT_SEPARATE = "|";

	/* Defines end of separator. */
	public static final String CDT_EOS = "EOS";

	/* The fields holding the message data. */
	private String stx = null;

	private String cabId = null;

	private String cabNumber = null;

	private String macAddress = null;

	private String messageType = null;

	private String priority = null;

	private String data = null;

	private String eot = null;

	private String rawData = null;

	public CdtMessage() {

	}

	/**
	 * Constructs/parses the data String and populates the fields.
	 * 
	 * @param data
	 */
	public CdtMessage(String data) throws Exception {
		this.rawData = data;
		parseDataString(data);

	}

	public CdtMessage(char[] data) throws Exception {
		// The characters are turned into a String and parsed the same way, so the same exception
		// is thrown on short input.
		this(new String(data));
	}

	/**
	 * Splits the data string and populates the fields.
	 * 
	 * @param data
	 */
	private void parseDataString(String data) throws Exception {
		// String.split takes a regex, so the pipe must be escaped. Trailing empty fields are
		// dropped, so "SOS|12|AA|T|1|a|b|EOS" gives 8 fields.
		String[] fields = data.split("\\|");

		// Seven is the minimum: start, cab number, MAC address, type, priority, data and end
		// marker.
		if (fields.length < 7) {
			throw new Exception("Invalid data format, the valid format "
					+ "should be " + CDT_SOS + "|CAB_NUMBER|MAC_ADDRESS|MESSAGE_TYPE|PRIORITY|"
					+ "DATA|" + CDT_EOS);
		}

		this.stx = fields[0];
		this.cabNumber = fields[1];
		this.macAddress = fields[2];
		this.messageType = fields[3];
		this.priority = fields[4];
		this.data = fields[5];

		// Fields between index 5 and the last one are pipes that were inside the data, so they are
		// joined back. In the 8-field example the data becomes "a|b".
		for (int i = 6; i < fields.length - 1; i++) {
			this.data += "|" + fields[i];
		}

		// The last field is always taken as the end marker. It is not compared with CDT_EOS.
		this.eot = fields[fields.length - 1];

	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getEot() {
		return eot;
	}

	public void setEot(String eot) {
		this.eot = eot;
	}

	public String getCabId() {
		return cabId;
	}

	public void setCabId(String cabId) {
		this.cabId = cabId;
	}

	public String getCabNumber() {
		return cabNumber;
	}

	public void setCabNumber(String cabNumber) {
		this.cabNumber = cabNumber;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getStx() {
		return stx;
	}

	public void setStx(String stx) {
		this.stx = stx;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	public String toString() {
		return "\nMessage:" + "\nStx: " + this.getStx() + "\nCabNumber: "
				+ this.getCabNumber() + "\nDriverNumber: "
				+ this.getMessageType() + "\nData: " + this.getData()
				+ "\nEot: " + this.getEot();
	}

	public String getRawData() {
		return rawData;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
