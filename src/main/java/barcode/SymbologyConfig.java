/*
 * Turns each barcode symbology on or off for one scanner handle. The constructor builds one inner
 * object per symbology, plus a generic one, and gives every object the same handle string,
 * exposing each as a final public field. Every setter passes that handle, a fixed pair of bytes
 * and the boolean to ScannerJsonRpc.sendIscpCommand, so classes differ only in their byte pair and
 * error prefix. A RemoteException becomes a BarcodeException with code -10, and a JSONException
 * one with code -11. The only state kept is the handle, so this code imposes no order of calls and
 * never reads a setting back.
 */
package barcode;

import android.os.RemoteException;

import org.json.JSONException;

import com.elrono.aidc.ScannerJsonRpc;

/**
 * The inner classes are non-static, so each instance is tied to an enclosing SymbologyConfig; from
 * outside one would need config.new Code39(h). The constructor at the bottom builds every one of
 * them, so callers normally just use the public fields.
 */
public class SymbologyConfig {

	/**
	 * Sends byte pair 0x4D, 0x40. CodablockF below uses the same first byte with 0x41 as the
	 * second byte.
	 */
	public class CodablockA {
		/**
		 * Public and mutable. The null initializer has no lasting effect because the constructor
		 * assigns it. setEnable reads this field on every call, so reassigning it redirects later
		 * calls of this one object only, not its siblings.
		 */
		public String handle = null;
		
		public CodablockA(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			// Only the two checked failures of the RPC are caught here. Any unchecked exception
			// from sendIscpCommand reaches the caller unchanged.
			try {
				// Hex literals are ints in Java, and the (byte) casts turn them into byte
				// arguments. Every value in this file is below 0x80, so the cast keeps its numeric
				// value; a literal of 0x80 or more would become negative.
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4D,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				// Code -10 marks a RemoteException. ExceptionMessageFormatter receives the
				// exception together with a StringBuilder that already holds the method prefix.
				// Because setEnable declares no throws clause, BarcodeException must be unchecked
				// for this line to compile.
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on CodablockA.setEnable: ")));
			} catch (JSONException e) {
				// Code -11 marks a JSONException, and its text is built by JsonErrorFormatter
				// rather than ExceptionMessageFormatter. Neither exception type is a subtype of
				// the other, so the order of the two catch blocks does not matter.
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on CodablockA.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4D, 0x41. The first byte is the same as CodablockA's, and only the second byte tells
	 * the two apart.
	 */
	public class CodablockF {
		public String handle = null;
		
		public CodablockF(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				// Same call shape as CodablockA. Only the second byte (0x41 instead of 0x40) and
				// the prefix text of the error differ.
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4D,
						(byte) 0x41, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on CodablockF.setEnable: ")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on CodablockF.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4A, 0x40. As with every other single-switch class, true and false share one command
	 * and differ only in the last argument.
	 */
	public class Code11 {
		public String handle = null;
		
		public Code11(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4A,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Code11.setEnable: ")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Code11.setEnable: ")));
			}
		}
	};
	
	/**
	 * Sends 0x43, 0x40. Failures surface as BarcodeException -10 or -11 with the prefix "Failed on
	 * Code128.setEnable: ".
	 */
	public class Code128 {
		public String handle = null;
		
		public Code128(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x43,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Code128.setEnable: ")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Code128.setEnable: ")));
			}
		}
	};
	
	/**
	 * Sends 0x48, 0x40. This is the only class whose first byte is 0x48.
	 */
	public class Standard2Of5 {
		public String handle = null;
		
		public Standard2Of5(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x48,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Standard2Of5.setEnable: ")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Standard2Of5.setEnable: ")));
			}
		}
	};
	
	/**
	 * Sends 0x42, 0x40. Unlike most classes here, its handle field has no explicit null
	 * initializer; since the constructor assigns it, the behaviour is the same.
	 */
	public class Code39 {
		public String handle;

		public Code39(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				// For example, code39.setEnable(false) becomes sendIscpCommand(handle, 0x42, 0x40,
				// false). If that throws RemoteException, the caller gets BarcodeException(-10,
				// …), built on a StringBuilder already holding "Failed on Code39.setEnable: ".
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x42,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Code39.setEnable: ")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Code39.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x41, 0x40. Its RemoteException prefix ends in a colon with no following space, while
	 * its JSONException prefix has the space, so error text differs slightly between the two
	 * paths.
	 */
	public class Code93 {
		public String handle = null;
		
		public Code93(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x41,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Code93.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Code93.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x54, 0x40. Like several classes that follow, the RemoteException prefix has no
	 * trailing space after the colon.
	 */
	public class Datamatrix {
		public String handle = null;
		
		public Datamatrix(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x54,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Datamatrix.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Datamatrix.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x44, 0x40. Matrix2Of5 and Standard2Of5 use different first bytes (0x45 and 0x48), so
	 * each variant is switched on its own.
	 */
	public class Interleaved2Of5 {
		public String handle = null;
		
		public Interleaved2Of5(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x44,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Interleaved2Of5.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Interleaved2Of5.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x45, 0x40. Enabling this symbology does not touch Interleaved2Of5 or Standard2Of5,
	 * because they use different first bytes.
	 */
	public class Matrix2Of5 {
		public String handle = null;
		
		public Matrix2Of5(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x45,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Matrix2Of5.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Matrix2Of5.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x52, 0x40.
	 */
	public class Maxicode {
		public String handle = null;
		
		public Maxicode(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x52,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Maxicode.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Maxicode.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4C, 0x42. Pdf417 uses the same first byte with 0x40, so the two are independent
	 * switches that share a first byte; toggling one sends nothing for the other.
	 */
	public class MicroPdf417 {
		public String handle = null;
		
		public MicroPdf417(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				// The second byte, 0x42, is what distinguishes this call from Pdf417.setEnable.
				// Copying this block for another setting means changing both bytes and both prefix
				// strings.
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4C,
						(byte) 0x42, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on MicroPdf417.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on MicroPdf417.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x46, 0x40.
	 */
	public class Msi {
		public String handle = null;
		
		public Msi(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x46,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Msi.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Msi.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4C, 0x40, sharing its first byte with MicroPdf417 (second byte 0x42).
	 */
	public class Pdf417 {
		public String handle = null;
		
		public Pdf417(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4C,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Pdf417.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Pdf417.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x47, 0x40.
	 */
	public class Plessey {
		public String handle = null;
		
		public Plessey(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x47,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Plessey.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Plessey.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x55, 0x40.
	 */
	public class QrCode {
		public String handle = null;
		
		public QrCode(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x55,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on QrCode.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on QrCode.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4F, 0x40. The three Gs1DataBar classes share first byte 0x4F. The second byte is
	 * 0x40 for this one, 0x41 for Limited and 0x42 for Expanded, which is not the order in which
	 * they are declared.
	 */
	public class Gs1DataBarOmniDirectional {
		public String handle = null;
		
		public Gs1DataBarOmniDirectional(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4F,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1DataBarOmniDirectional.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1DataBarOmniDirectional.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4F, 0x42, the highest second byte of the three Gs1DataBar classes, even though it is
	 * declared before Limited.
	 */
	public class Gs1DataBarExpanded {
		public String handle = null;
		
		public Gs1DataBarExpanded(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4F,
						(byte) 0x42, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1DataBarExpanded.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1DataBarExpanded.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4F, 0x41. Together with the two classes above, these are three separate commands, so
	 * turning all three on takes three calls.
	 */
	public class Gs1DataBarLimited {
		public String handle = null;
		
		public Gs1DataBarLimited(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4F,
						(byte) 0x41, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1DataBarLimited.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1DataBarLimited.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x49, 0x40.
	 */
	public class Telepen {
		public String handle = null;
		
		public Telepen(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x49,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Telepen.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Telepen.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x56, 0x40. Only the composite switch is sent here; the Gs1DataBar switches are set by
	 * their own classes.
	 */
	public class Gs1Composite {
		public String handle = null;
		
		public Gs1Composite(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x56,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1Composite.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Gs1Composite.setEnable: ")));
			}
		}
	};

	/**
	 * Has five setters instead of one setEnable, all with first byte 0x4B. The second bytes are
	 * 0x40 UpcA, 0x41 UpcE, 0x42 Ean8, 0x43 Ean13 and 0x4C Upce1. Each setter sends one command,
	 * so enabling all five takes five calls, and there is no combined switch here.
	 */
	public class EanUpc {
		public String handle = null;
		
		public EanUpc(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnableUpca(boolean enable) {
			// Second byte 0x40. The error prefixes spell UPCA in capitals, unlike the method name,
			// which matters when searching logs.
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4B,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableUPCA:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableUPCA: ")));
			}
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnableUpce(boolean enable) {
			// Second byte 0x41. Only this command is sent, so UPC-A and UPC-E1 keep whatever state
			// they had.
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4B,
						(byte) 0x41, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableUPCE:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableUPCE: ")));
			}
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnableEan13(boolean enable) {
			// Second byte 0x43. Ean13 uses a higher value than Ean8 (0x42), although Ean13's
			// setter is declared first.
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4B,
						(byte) 0x43, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableEan13:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableEan13: ")));
			}
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnableEan8(boolean enable) {
			// Second byte 0x42. A failure reports the prefix "Failed on EanUpc.setEnableEan8:"
			// with code -10 or -11.
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4B,
						(byte) 0x42, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableEan8:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableEan8: ")));
			}
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnableUpce1(boolean enable) {
			// Second byte 0x4C, well apart from the 0x40–0x43 range of the other four EanUpc
			// setters. The prefix spells UPCE1 in capitals.
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4B,
						(byte) 0x4C, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableUPCE1:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on EanUpc.setEnableUPCE1: ")));
			}
		}
	};

	/**
	 * Sends 0x34, 0x40. The postal classes that follow use first bytes from 0x30 to 0x3A, all with
	 * second byte 0x40.
	 */
	public class AustralianPost {
		public String handle = null;
		
		public AustralianPost(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x34,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on AustralianPost.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on AustralianPost.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x53, 0x40.
	 */
	public class Aztec {
		public String handle = null;
		
		public Aztec(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x53,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Aztec.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Aztec.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x32, 0x40.
	 */
	public class Bpo {
		public String handle = null;
		
		public Bpo(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x32,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Bpo.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Bpo.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x33, 0x40.
	 */
	public class CanadaPost {
		public String handle = null;
		
		public CanadaPost(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x33,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on CanadaPost.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on CanadaPost.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x36, 0x40.
	 */
	public class DutchPost {
		public String handle = null;
		
		public DutchPost(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x36,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on DutchPost.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on DutchPost.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x39, 0x40.
	 */
	public class Infomail {
		public String handle = null;
		
		public Infomail(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x39,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Infomail.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Infomail.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x3A, 0x40, the highest first byte among the postal-style classes.
	 */
	public class IntelligentMail {
		public String handle = null;
		
		public IntelligentMail(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x3A,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on IntelligentMail.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on IntelligentMail.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x35, 0x40.
	 */
	public class JapanPost {
		public String handle = null;
		
		public JapanPost(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x35,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on JapanPost.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on JapanPost.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x31, 0x40. Postnet uses 0x30, so enabling Planet does not enable Postnet.
	 */
	public class Planet {
		public String handle = null;
		
		public Planet(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x31,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Planet.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Planet.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x30, 0x40, the lowest first byte in this file.
	 */
	public class Postnet {
		public String handle = null;
		
		public Postnet(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x30,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Postnet.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Postnet.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x37, 0x40.
	 */
	public class SwedenPost {
		public String handle = null;
		
		public SwedenPost(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x37,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on SwedenPost.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on SwedenPost.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x4E, 0x40. This switch is separate from Code39 (0x42), so enabling one sends nothing
	 * for the other.
	 */
	public class Tlc39 {
		public String handle = null;
		
		public Tlc39(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x4E,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on Tlc39.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on Tlc39.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x5A, 0x40, the highest first byte in this file.
	 */
	public class HanXin {
		public String handle = null;
		
		public HanXin(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x5A,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on HanXin.setEnable:")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on HanXin.setEnable: ")));
			}
		}
	};

	/**
	 * Sends 0x40 as both bytes. Its error prefix is just "Failed on setEnable: ", with no class
	 * name, so failures from this object are told apart from the others only by that shorter
	 * prefix.
	 */
	public class Symbology {
		public String handle;
		
		public Symbology(String handle) {
			this.handle = handle;
		}

		/**
		 * Enables symbology.
		 * 
		 * @param enable true to enable, false to disable.
		 */
		public void setEnable(boolean enable) {
			try {
				// Same path as every class-specific setter: one RPC with the stored handle, and
				// -10 or -11 on the two checked failures.
				ScannerJsonRpc.sendIscpCommand(handle, (byte) 0x40,
						(byte) 0x40, enable);
			} catch (RemoteException e) {
				throw new BarcodeException(-10,
						ExceptionMessageFormatter.appendMessage(e, new StringBuilder().append("Failed on setEnable: ")));
			} catch (JSONException e) {
				throw new BarcodeException(-11,
						JsonErrorFormatter.appendMessage(e, new StringBuilder().append("Failed on setEnable: ")));
			}
		}
	};

	/**
	 * Holds the Symbology instance. The field name differs from the type name, so search for
	 * "generic" when tracing its use.
	 */
	public final Symbology generic;
	public final CodablockA codablockA;
	public final CodablockF codablockF;
	public final Code11 code11;
	public final Code128 code128;
	public final Standard2Of5 standard2Of5;
	public final Code39 code39;
	public final Code93 code93;
	public final Datamatrix datamatrix;
	public final Interleaved2Of5 interleaved2Of5;
	public final Matrix2Of5 matrix2Of5;
	public final Maxicode maxicode;
	public final MicroPdf417 microPdf417;
	public final Msi msi;
	public final Pdf417 pdf417;
	public final Plessey plessey;
	public final QrCode qrCode;
	public final Gs1DataBarOmniDirectional gs1DataBarOmniDirectional;
	public final Gs1DataBarExpanded gs1DataBarExpanded;
	public final Gs1DataBarLimited gs1DataBarLimited;
	public final Telepen telepen;
	public final Gs1Composite gs1Composite;
	/**
	 * Unlike the other fields, this object has no setEnable. Callers must pick one of its five
	 * per-variant setters.
	 */
	public final EanUpc eanUpc;
	public final AustralianPost australianPost;
	public final Aztec aztec;
	public final Bpo bpo;
	public final CanadaPost canadaPost;
	public final DutchPost dutchPost;
	public final Infomail infomail;
	public final IntelligentMail intelligentMail;
	public final JapanPost japanPost;
	public final Planet planet;
	public final Postnet postnet;
	public final SwedenPost swedenPost;
	public final Tlc39 tlc39;
	public final HanXin hanXin;

	/**
	 * Passes the same handle reference to every nested object, with no check for null or empty.
	 * Whatever value is given reaches sendIscpCommand unchanged on each later setter call.
	 * Constructing the object sends nothing to the scanner; only the setters do.
	 */
	public SymbologyConfig(String handle) {
		// The assignment order has no effect, since every constructor here only stores the handle.
		// Each final field must still be assigned exactly once, or the class will not compile.
		generic = new Symbology(handle);
		codablockA = new CodablockA(handle);
		codablockF = new CodablockF(handle);
		code11 = new Code11(handle);
		code128 = new Code128(handle);
		standard2Of5 = new Standard2Of5(handle);
		code39 = new Code39(handle);
		code93 = new Code93(handle);
		datamatrix = new Datamatrix(handle);
		interleaved2Of5 = new Interleaved2Of5(handle);
		matrix2Of5 = new Matrix2Of5(handle);
		maxicode = new Maxicode(handle);
		microPdf417 = new MicroPdf417(handle);
		msi = new Msi(handle);
		pdf417 = new Pdf417(handle);
		plessey = new Plessey(handle);
		qrCode = new QrCode(handle);
		gs1DataBarOmniDirectional = new Gs1DataBarOmniDirectional(handle);
		gs1DataBarExpanded = new Gs1DataBarExpanded(handle);
		gs1DataBarLimited = new Gs1DataBarLimited(handle);
		telepen = new Telepen(handle);
		gs1Composite = new Gs1Composite(handle);
		// EanUpc is built from the same handle as the rest, so its five setters address the same
		// scanner session as every other field.
		eanUpc = new EanUpc(handle);
		australianPost = new AustralianPost(handle);
		aztec = new Aztec(handle);
		bpo = new Bpo(handle);
		canadaPost = new CanadaPost(handle);
		dutchPost = new DutchPost(handle);
		infomail = new Infomail(handle);
		intelligentMail = new IntelligentMail(handle);
		japanPost = new JapanPost(handle);
		planet = new Planet(handle);
		postnet = new Postnet(handle);
		swedenPost = new SwedenPost(handle);
		tlc39 = new Tlc39(handle);
		// After this line every public field is non-null and shares this handle. Changing one
		// nested object's handle later leaves the others unchanged.
		hanXin = new HanXin(handle);
	}
}
