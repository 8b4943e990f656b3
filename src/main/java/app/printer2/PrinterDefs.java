/*
 * Defines the data passed between discovery, connection and printer callbacks. DiscoveredAddress
 * adds a connection type and an optional RSSI to a PrinterAddress. PrinterCallback lists the
 * progress and parameter-change notifications, and PrinterParam holds one printer's settings and
 * reported values. Only PrinterParam's 29 constructor values take part in its equals and toString;
 * the fields declared after upgradeCRC keep Java defaults until they are assigned directly. Both
 * equals methods catch any exception, print it and return false instead of throwing.
 */
package app.printer2;

import app.printer.PacketBuffer;
import app.util.HexDispatcher;
import app.util.NumberValue;
import app.util.TextUtil;

import java.util.Arrays;

/**
 * Because this interface extends PrinterService, nested types of PrinterService such as
 * PrinterAddress and CopyStatus can be named here without qualification.
 */
public interface PrinterDefs extends PrinterService {
	
	static class DiscoveredAddress extends PrinterService.PrinterAddress {
		public final ConnectionType connectionType;
		public final Integer rssi;

		/**
		 * Copies shownName, macAddress and addressType out of address, so address must be
		 * non-null. The address object itself is not kept.
		 */
		public DiscoveredAddress(PrinterService.PrinterAddress address, ConnectionType connectionType, Integer rssi) {
			super(address.shownName, address.macAddress, address.addressType);
			this.connectionType = connectionType;
			this.rssi = rssi;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			// The base comparison runs first, and anything it rejects is unequal whatever
			// connectionType and rssi hold.
			if (!super.equals(o)) {
				return false;
			}
			try {
				// Between two DiscoveredAddress objects, connectionType is compared by reference
				// and rssi by value. For example, two separate Integer objects holding -60 are
				// equal, null matches only null, and null against -60 is unequal.
				if (o instanceof DiscoveredAddress) {
					final DiscoveredAddress other = (DiscoveredAddress) o;
					if (connectionType != other.connectionType) {
						return false;
					}
					if (rssi == null) {
						return other.rssi == null;
					} else {
						if (other.rssi == null) {
							return false;
						}
						return rssi.equals(other.rssi);
					}
				} else if (o instanceof PrinterService.PrinterAddress || o instanceof String) {
					// A plain PrinterAddress or a String that passed super.equals counts as equal,
					// so connectionType and rssi are ignored in that case.
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		/**
		 * Despite its PrinterAddress label, this string includes rssi, which prints as null when
		 * absent, and leaves out connectionType.
		 */
		public String toString() {
			return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + ", rssi=" + rssi + "]";
		}
	}
	
	
	/**
	 * Adds to PrinterEventListener: bond, parameter and data-sending progress each carry a
	 * CopyStatus, and onParamChanged receives both the old and the new PrinterParam.
	 */
	static interface PrinterCallback extends PrinterEventListener {
		public void onBondProgress(PrinterAddress deviceInfo, CopyStatus result);
		public void onSetParamProgress(PrinterAddress deviceInfo, CopyStatus result);
		public void onSendDataProgress(PacketBuffer.PacketChain result, CopyStatus status);
		public void onParamChanged(PrinterAddress deviceInfo, PrinterParam oldParams, PrinterParam newParams);
	}
	
	
	/**
	 * All fields are public and mutable. The three int arrays are copied only when they go through
	 * the constructor or their setters; assigning a field directly keeps the caller's array.
	 */
	static class PrinterParam implements Cloneable {
		public int deviceType;
		public String deviceName;
		public String deviceVersion;
		public String softwareVersion;
		public String deviceAddress;
		public int deviceAddrType;
		public int printerDPI;
		public int printerWidth;
		public int printDarkness;
		public int darknessCount;
		public int darknessMinSuggested;
		public int printSpeed;
		public int speedCount;
		public int gapType;
		public int gapLength;
		public int motorMode;
		public int autoPowerOffMins;
		public int language;
		/**
		 * After construction these three are never null, because null or empty input becomes a new
		 * zero-length array.
		 */
		public int[] supportedGapTypes;
		public int[] supportedMotorModes;
		public int[] supportedLanguages;
		
		public String manufacturer;
		public String seriesName;
		public String devIntName;
		
		public int peripheralFlags;
		public int hardwareFlags;
		public int softwareFlags;
		public int attributeFlags;
		
		/**
		 * upgradeCRC is the last value the constructor sets. equals and toString cover exactly the
		 * constructor's fields, so nothing declared below affects them.
		 */
		public int upgradeCRC;
		
		/**
		 * These start at 0.0 and change only by direct assignment; two params that differ only
		 * here still compare equal.
		 */
		public double widthMm;
		public double lengthMm;
		
		public String hardwareVersion;
		public String bootVersion;
		public String serialNumber;
		public String productDate;
		public String vendorCode;
		public String extraInfo;
		
		public int fontCount;
		public int barcodeCount;
		public int qrCodeCount;
		
		public String firmwareBuild;
		public String protocolVersion;
		public String bluetoothName;
		public String macLabel;
		
		public int maxPrintWidth;
		public int maxPrintHeight;
		public int memorySize;
		public int flashSize;
		public int cacheSize;
		public int timeoutSeconds;
		public int retryCount;
		
		/**
		 * Booleans default to false, so an unassigned flag reads the same as one set to false.
		 */
		public boolean hasCutter;
		public boolean hasLabelSensor;
		public boolean hasBlackMarkSensor;

		// Status values the printer reports; nothing sets them but its replies.
		public double batteryVoltage;
		public double headTemperature;
		public int batteryLevel;
		public int batteryPercent;
		public int deviceGeneration;
		public int printedLength;
		public int ramSize;
		public int clockSpeed;
		public int lastStatus;
		public int counterPrints;
		public int counterLength;
		public int counterLabels;
		public int counterUptime;
		public boolean paperPresent;
		public boolean coverOpen;
		public boolean headOk;
		public String hardwareId;
		public String idPart0;
		public String idPart1;
		public String idPart2;
		public String idPart3;
		public String uidWord0;
		public String uidWord1;
		public String uidWord2;
		public String uidWord3;
		public String chipInfo;

		/**
		 * Stores each scalar exactly as given, with no range checks. The arrays go through the
		 * setters, so the object never shares the caller's arrays.
		 */
		public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress,
				int deviceAddrType, int printerDPI, int printerWidth, int printDarkness, int darknessCount, int darknessMinSuggested, int printSpeed,
				int speedCount, int gapType, int gapLength, int motorMode, int autoPowerOffMins, int language, int[] supportedGapTypes, int[] supportedMotorModes,
				int[] supportedLanguages, String manufacturer, String seriesName, String devIntName,
				int peripheralFlags, int hardwareFlags, int softwareFlags, int attributeFlags, int upgradeCRC) {
			super();
			this.deviceType = deviceType;
			this.deviceName = deviceName;
			this.deviceVersion = deviceVersion;
			this.softwareVersion = softwareVersion;
			this.deviceAddress = deviceAddress;
			this.deviceAddrType = deviceAddrType;
			this.printerDPI = printerDPI;
			this.printerWidth = printerWidth;
			this.printDarkness = printDarkness;
			this.darknessCount = darknessCount;
			this.darknessMinSuggested = darknessMinSuggested;
			this.printSpeed = printSpeed;
			this.speedCount = speedCount;
			this.gapType = gapType;
			this.gapLength = gapLength;
			this.motorMode = motorMode;
			this.autoPowerOffMins = autoPowerOffMins;
			this.language = language;
			// Passing null here gives a zero-length array, so a param built with null for
			// supportedLanguages equals one built with new int[0].
			setGapTypes(supportedGapTypes);
			setMotorModes(supportedMotorModes);
			setLanguages(supportedLanguages);
			
			this.manufacturer = manufacturer;
			this.seriesName = seriesName;
			this.devIntName = devIntName;

			this.peripheralFlags = peripheralFlags;
			this.hardwareFlags = hardwareFlags;
			this.softwareFlags = softwareFlags;
			this.attributeFlags = attributeFlags;
			this.upgradeCRC = upgradeCRC;
		}
		/**
		 * Object.clone makes a shallow copy, so the copy shares the int arrays with the original
		 * and element changes in one show in the other. Calling a setter on either gives that
		 * object its own fresh array.
		 */
		@Override
		public PrinterParam clone()  {
			try {
				return (PrinterParam) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		/**
		 * Copies the input into a new array of the same length, so later edits to the caller's
		 * array do not reach this object. Null or empty input stores a new zero-length array.
		 */
		public void setGapTypes(int[] supportedGapTypes) {
			if (supportedGapTypes != null && supportedGapTypes.length > 0) {
				this.supportedGapTypes = new int[supportedGapTypes.length];
				System.arraycopy(supportedGapTypes, 0, this.supportedGapTypes, 0, supportedGapTypes.length);
			} else {
				this.supportedGapTypes = new int[0];
			}
		}
		/**
		 * Applies the same copy rule as setGapTypes.
		 */
		public void setLanguages(int[] supportedLanguages) {
			if (supportedLanguages != null && supportedLanguages.length > 0) {
				this.supportedLanguages = new int[supportedLanguages.length];
				System.arraycopy(supportedLanguages, 0, this.supportedLanguages, 0, supportedLanguages.length);
			} else {
				this.supportedLanguages = new int[0];
			}
		}
		/**
		 * Applies the same copy rule as setGapTypes.
		 */
		public void setMotorModes(int[] supportedMotorModes) {
			if (supportedMotorModes != null && supportedMotorModes.length > 0) {
				this.supportedMotorModes = new int[supportedMotorModes.length];
				System.arraycopy(supportedMotorModes, 0, this.supportedMotorModes, 0, supportedMotorModes.length);
			} else {
				this.supportedMotorModes = new int[0];
			}
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			try {
				// Any argument that is not a PrinterParam makes this cast throw
				// ClassCastException, which the catch below turns into false.
				final PrinterParam obj = (PrinterParam) o;
				// Fields are checked in a fixed order, and the first difference returns false.
				// Strings go through TextUtil.contentEquals and arrays through Arrays.equals.
				if (this.deviceType != obj.deviceType) {
					return false;
				} else if (!TextUtil.contentEquals(this.deviceName, obj.deviceName)) {
					return false;
				} else if (!TextUtil.contentEquals(this.deviceVersion, obj.deviceVersion)) {
					return false;
				} else if (!TextUtil.contentEquals(this.deviceAddress, obj.deviceAddress)) {
					return false;
				} else if (this.deviceAddrType != obj.deviceAddrType) {
					return false;
				} else if (this.printerDPI != obj.printerDPI) {
					return false;
				} else if (this.printerWidth != obj.printerWidth) {
					return false;
				} else if (this.gapLength != obj.gapLength) {
					return false;
				} else if (this.gapType != obj.gapType) {
					return false;
				} else if (this.language != obj.language) {
					return false;
				} else if (this.motorMode != obj.motorMode) {
					return false;
				} else if (this.printDarkness != obj.printDarkness) {
					return false;
				} else if (this.darknessCount != obj.darknessCount) {
					return false;
				} else if (this.darknessMinSuggested != obj.darknessMinSuggested) {
					return false;
				} else if (this.printSpeed != obj.printSpeed) {
					return false;
				} else if (this.speedCount != obj.speedCount) {
					return false;
				} else if (this.autoPowerOffMins != obj.autoPowerOffMins) {
					return false;
				} else if (!TextUtil.contentEquals(this.softwareVersion, obj.softwareVersion)) {
					// Arrays.equals needs equal length and the same elements in the same order:
					// {1, 2} and {2, 1} are unequal, while two empty arrays are equal.
					return false;
				} else if (!Arrays.equals(this.supportedGapTypes, obj.supportedGapTypes)) {
					return false;
				} else if (!Arrays.equals(this.supportedLanguages, obj.supportedLanguages)) {
					return false;
				} else if (!Arrays.equals(this.supportedMotorModes, obj.supportedMotorModes)) {
					return false;
				} else if (!TextUtil.contentEquals(this.manufacturer, obj.manufacturer)) {
					return false;
				} else if (!TextUtil.contentEquals(this.seriesName, obj.seriesName)) {
					return false;
				} else if (!TextUtil.contentEquals(this.devIntName, obj.devIntName)) {
					return false;
				} else if (this.peripheralFlags != obj.peripheralFlags) {
					return false;
				} else if (this.hardwareFlags != obj.hardwareFlags) {
					return false;
				} else if (this.softwareFlags != obj.softwareFlags) {
					return false;
				} else if (this.attributeFlags != obj.attributeFlags) {
					return false;
				} else if (this.upgradeCRC != obj.upgradeCRC) {
					// This is the last check. Later fields such as batteryLevel or serialNumber
					// are never compared, so two params that differ only in those fields are
					// equal.
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		/**
		 * Prints the same fields that equals compares. deviceAddrType goes through formatIntFull
		 * with the C_ARRAY hex style, and the four flag fields and upgradeCRC go through
		 * NumberValue.formatInt.
		 */
		public String toString() {
			return "PrinterParam [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion=" + deviceVersion + ", softwareVersion=" + softwareVersion + ", deviceAddress=" + deviceAddress + ", deviceAddrType="
					+ NumberValue.formatIntFull(deviceAddrType, true, HexDispatcher.HexStyle.C_ARRAY) + ", printerDPI=" + printerDPI + ", printerWidth=" + printerWidth + ", printDarkness=" + printDarkness + ", darknessCount=" + darknessCount
					+ ", darknessMinSuggested=" + darknessMinSuggested + ", printSpeed=" + printSpeed + ", speedCount=" + speedCount
					+ ", gapType=" + gapType + ", gapLength=" + gapLength + ", motorMode=" + motorMode + ", autoPowerOffMins=" + autoPowerOffMins + ", language=" + language
					+ ", supportedGapTypes=" + Arrays.toString(supportedGapTypes) + ", supportedMotorModes=" + Arrays.toString(supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(supportedLanguages)
					+ ", manufacturer=" + manufacturer + ", seriesName = " + seriesName + ", devIntName = " + devIntName 
					+ ", peripheralFlags = " + NumberValue.formatInt(peripheralFlags) + ", hardwareFlags = " + NumberValue.formatInt(hardwareFlags) + ", softwareFlags = " + NumberValue.formatInt(softwareFlags) + ", attributeFlags = " + NumberValue.formatInt(attributeFlags)
					+ ", upgradeCRC = " + NumberValue.formatInt(upgradeCRC) + "]";
		}
	}
	
}
