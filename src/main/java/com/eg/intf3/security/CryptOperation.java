/*
 * Holds one encryption or digest job. The caller picks an algorithm, sets the data, key and init
 * vector as bytes or hex, then calls doEncrypt or doDecrypt. Each returns a boolean and leaves its
 * result in the opposite data field. Both first run a readiness check that resets error, confirms
 * an algorithm is set and checks key and vector lengths, then hand block work to Des2Utils.
 * Encryption pads the input and records the filler count in padding, which decryption strips, so
 * decrypting needs that count from the same object or from setPadding.
 */
package com.eg.intf3.security;

public class CryptOperation 
{
	/**
	 * Returns the enum constant names starting from the second declared constant; for an enum of
	 * five constants the array holds the names at positions 1 to 4.
	 */
	public static String[] getSupportedAlgorithms()
	{
		CryptAlgorithmEnum[] values = CryptAlgorithmEnum.values();
		String[] arr = new String[values.length-1]; // skip the first value.
		for(int i=0; i<arr.length; i++)
		{
			arr[i] = values[i+1].name();
		}
		return arr;
	}
	
	/**
	 * Null when the int constructor received an out-of-range index; every check and default-setter
	 * tests for that first.
	 */
	private CryptAlgorithmEnum algorithm;
	
	private byte[] plainData;
	private byte[] cipherData;
	private byte[] key;
	private byte[] initVector;
	/**
	 * Number of filler bytes appended by the last doEncrypt, and the number doDecrypt trims from
	 * the decrypted output.
	 */
	private int padding = 0;
	/**
	 * Message from the last failed check or operation; reset to "None" whenever a readiness check
	 * starts.
	 */
	private String error = "None";
	
	public CryptOperation(CryptAlgorithmEnum algorithm)
	{
		this.algorithm = algorithm;
	}
	
	/**
	 * Picks the constant by declaration position; an index outside 0 to values.length-1 leaves
	 * algorithm null, so later operations fail with "No algorithm specified".
	 */
	public CryptOperation(int algorithmNo)
	{
		CryptAlgorithmEnum[] values = CryptAlgorithmEnum.values();
		if(algorithmNo >= 0 && algorithmNo < values.length)
			this.algorithm = values[algorithmNo];
	}
	
	private boolean isByteArrayEmpty(byte[] a)
	{
		return (a == null || a.length == 0);
	}
	
	/**
	 * Called only after algorithm was checked for null. None and MD5 need no key; DES modes accept
	 * any length of at least 8, DESede modes exactly 16 or 24, AES modes exactly 16. Any other
	 * constant sets the unsupported message.
	 */
	private boolean isKeyValid()
	{
		if(algorithm.equals(CryptAlgorithmEnum.None))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.MD5))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.DES_ECB_NoPadding))
		{
			if(isByteArrayEmpty(key) || key.length < 8)
			{
				error = "Key length of " + CryptAlgorithmEnum.DES_ECB_NoPadding.name() + " must >=8";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.DES_CBC_NoPadding))
		{
			if(isByteArrayEmpty(key) || key.length < 8)
			{
				error = "Key length of " + CryptAlgorithmEnum.DES_CBC_NoPadding.name() + " must >=8";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.DESede_ECB_NoPadding))
		{
			if(isByteArrayEmpty(key) || (key.length != 16 && key.length != 24))
			{
				error = "Key length of " + CryptAlgorithmEnum.DESede_ECB_NoPadding.name() + " must =16 or =24";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.DESede_CBC_NoPadding))
		{
			if(isByteArrayEmpty(key) || (key.length != 16 && key.length != 24))
			{
				error = "Key length of " + CryptAlgorithmEnum.DESede_CBC_NoPadding.name() + " must =16 or =24";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.AES_ECB_NoPadding))
		{
			if(isByteArrayEmpty(key) || (key.length != 16))
			{
				error = "Key length of " + CryptAlgorithmEnum.AES_ECB_NoPadding.name() + " must =16";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.AES_CBC_NoPadding))
		{
			if(isByteArrayEmpty(key) || (key.length != 16))
			{
				error = "Key length of " + CryptAlgorithmEnum.AES_CBC_NoPadding.name() + " must =16";
				return false;
			}
			return true;
		}
		error = "Algorithm is not supported";
		return false;
	}
	
	/**
	 * Only the CBC modes use an init vector: 8 bytes for DES and DESede, 16 for AES. ECB modes,
	 * None and MD5 pass whatever initVector holds, including null.
	 */
	private boolean isIVValid()
	{
		if(algorithm.equals(CryptAlgorithmEnum.None))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.MD5))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.DES_ECB_NoPadding))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.DES_CBC_NoPadding))
		{
			if(isByteArrayEmpty(initVector) || (initVector.length != 8))
			{
				error = "InitVector length of " + CryptAlgorithmEnum.DES_CBC_NoPadding.name() + " must =8";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.DESede_ECB_NoPadding))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.DESede_CBC_NoPadding))
		{
			if(isByteArrayEmpty(initVector) || (initVector.length != 8))
			{
				error = "InitVector length of " + CryptAlgorithmEnum.DESede_CBC_NoPadding.name() + " must =8";
				return false;
			}
			return true;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.AES_ECB_NoPadding))
			return true;
		else if(algorithm.equals(CryptAlgorithmEnum.AES_CBC_NoPadding))
		{
			if(isByteArrayEmpty(initVector) || (initVector.length != 16))
			{
				error = "InitVector length of " + CryptAlgorithmEnum.AES_CBC_NoPadding.name() + " must =16";
				return false;
			}
			return true;
		}
		error = "Algorithm is not supported";
		return false;
	}
	
	private boolean isReadyForEncrypt()
	{
		// Cleared first so a message from an earlier call never survives a passing check; the
		// checks run in order, so the first one that fails decides the message.
		error = "None";
		
		if(algorithm == null)
		{
			error = "No algorithm specified";
			return false;
		}
		
		if(isByteArrayEmpty(plainData))
		{
			error = "Plain Data is Empty";
			return false;
		}
		
		if(!isKeyValid())
			return false;
		
		if(!isIVValid())
			return false;
		
		return true;
	}
	
	private boolean isReadyForDecrypt()
	{
		error = "None";
		
		if(algorithm == null)
		{
			error = "No algorithm specified";
			return false;
		}
			
		if(isByteArrayEmpty(cipherData))
		{
			error = "Cipher Data is Empty";
			return false;
		}
		
		if(!isKeyValid())
			return false;
		
		if(!isIVValid())
			return false;
		
		// A negative count would make substractPadding allocate a longer array than the decrypted
		// data and read past its end, so it is clamped to zero, meaning nothing is stripped.
		if(padding < 0)
			padding = 0;
		
		return true;
	}
	
	/**
	 * Fills key from KeyIVManager for the current key number, passing a different type number for
	 * the DES, DESede and AES families. None, MD5 or a null algorithm leave key unchanged. Call it
	 * after choosing the algorithm and before doEncrypt or doDecrypt.
	 */
	public void useDefaultKey() 
	{	
		if(algorithm == null)
			return;
		
		// the key in use for the controller packets, not the IV
		if(algorithm.equals(CryptAlgorithmEnum.DES_ECB_NoPadding) || algorithm.equals(CryptAlgorithmEnum.DES_CBC_NoPadding))
		{
			key = KeyIVManager.getKey(1, KeyIVManager.getCurUseKeyNum());
		}
		else if(algorithm.equals(CryptAlgorithmEnum.DESede_ECB_NoPadding) || algorithm.equals(CryptAlgorithmEnum.DESede_CBC_NoPadding))
		{
			key = KeyIVManager.getKey(2, KeyIVManager.getCurUseKeyNum());
		}
		else if(algorithm.equals(CryptAlgorithmEnum.AES_ECB_NoPadding) || algorithm.equals(CryptAlgorithmEnum.AES_CBC_NoPadding))
		{
			key = KeyIVManager.getKey(5, KeyIVManager.getCurUseKeyNum());
		}
	}

	/**
	 * Only CBC modes get a vector: DES and DESede CBC share one default, AES CBC uses its own; ECB
	 * modes keep whatever initVector holds.
	 */
	public void useDefaultIV() 
	{
		if(algorithm == null)
			return;
		
		if(algorithm.equals(CryptAlgorithmEnum.DES_CBC_NoPadding) || algorithm.equals(CryptAlgorithmEnum.DESede_CBC_NoPadding))
		{
			initVector = KeyIVManager.defaultIvSpecDESCBC;
		}
		else if(algorithm.equals(CryptAlgorithmEnum.AES_CBC_NoPadding))
		{
			initVector = KeyIVManager.defaultIvSpecAESCBC;
		}
	}

	public boolean doEncrypt()
	{		
		if(!isReadyForEncrypt())
			return false;
		
		try
		{			
			if(algorithm.equals(CryptAlgorithmEnum.None))
			{
				// Same array, not a copy, so later changes to its contents show through both
				// fields; padding is left as it was.
				this.cipherData = plainData;
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.MD5))
			{
				// Digest output replaces cipherData; this branch does not touch padding.
				this.cipherData = Des2Utils.doMD5(plainData);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DES_ECB_NoPadding))
			{
				// Pads the input to a multiple of the block size; if padding8 turns 13 bytes into
				// 16, padding becomes 3 and decryption later trims those 3 bytes.
				byte[] codecData = ByteUtils.padding8(plainData);
				padding = codecData.length - plainData.length;
				
				cipherData = Des2Utils.doDesECB(codecData, key, Des2Utils.OPER_ENCRYPT);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DES_CBC_NoPadding))
			{
				byte[] codecData = ByteUtils.padding8(plainData);
				padding = codecData.length - plainData.length;
				
				cipherData = Des2Utils.doDesCBC(codecData, key, initVector, Des2Utils.OPER_ENCRYPT);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DESede_ECB_NoPadding))
			{
				byte[] codecData = ByteUtils.padding8(plainData);
				padding = codecData.length - plainData.length;
				
				cipherData = Des2Utils.do3DesECB(codecData, key, Des2Utils.OPER_ENCRYPT);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DESede_CBC_NoPadding))
			{
				byte[] codecData = ByteUtils.padding8(plainData);
				padding = codecData.length - plainData.length;
				
				cipherData = Des2Utils.do3DesCBC(codecData, key, initVector, Des2Utils.OPER_ENCRYPT);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.AES_ECB_NoPadding))
			{
				// AES works on 16-byte blocks, hence padding16 here and in the CBC branch.
				byte[] codecData = ByteUtils.padding16(plainData);
				padding = codecData.length - plainData.length;
				
				cipherData = Des2Utils.doAesECB(codecData, key, Des2Utils.OPER_ENCRYPT);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.AES_CBC_NoPadding))
			{
				byte[] codecData = ByteUtils.padding16(plainData);
				padding = codecData.length - plainData.length;
				
				cipherData = Des2Utils.doAesCBC(codecData, key, initVector, Des2Utils.OPER_ENCRYPT);
				if(isByteArrayEmpty(cipherData))
				{
					error = "Encrypt fail";
					return false;
				}
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any exception from the utilities, including from bad key material, becomes a false
			// result with its message kept in error.
			error = "doEncrypt error: " + e.getMessage();
			return false;
		}
	}
	
	/**
	 * Returns the first codecData.length - padding bytes, so 16 decrypted bytes with padding 3
	 * give 13; with padding 0 it returns the same array. A padding larger than the data throws
	 * NegativeArraySizeException, which doDecrypt catches and reports.
	 */
	private byte[] substractPadding(byte[] codecData)
	{
		if(padding > 0)
		{
			byte[] tmp = new byte[codecData.length - padding];
			for(int i=0; i<tmp.length; i++)
				tmp[i] = codecData[i];
			
			return tmp;
		}
		else
			return codecData;
	}

	/**
	 * Expects cipherData, key, init vector and padding to be set. The padding value comes from an
	 * earlier doEncrypt on this object or from setPadding, since nothing in the cipher text
	 * carries it.
	 */
	public boolean doDecrypt()
	{
		if(!isReadyForDecrypt())
			return false;
		
		try
		{			
			if(algorithm.equals(CryptAlgorithmEnum.None))
			{
				// Same array as cipherData; padding is ignored on this path.
				this.plainData = cipherData;
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.MD5))
				return false; // Can not be decrypt.
			else if(algorithm.equals(CryptAlgorithmEnum.DES_ECB_NoPadding))
			{
				// No padding is added on decryption; the cipher text is passed as given, and the
				// trailing filler is removed only after the block operation succeeds.
				byte[] codecData = Des2Utils.doDesECB(cipherData, key, Des2Utils.OPER_DECRYPT);
				if(isByteArrayEmpty(codecData))
				{
					error = "Decrypt fail";
					return false;
				}
				
				this.plainData = substractPadding(codecData);
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DES_CBC_NoPadding))
			{
				byte[] codecData = Des2Utils.doDesCBC(cipherData, key, initVector, Des2Utils.OPER_DECRYPT);
				if(isByteArrayEmpty(codecData))
				{
					error = "Decrypt fail";
					return false;
				}
				
				this.plainData = substractPadding(codecData);
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DESede_ECB_NoPadding))
			{
				byte[] codecData = Des2Utils.do3DesECB(cipherData, key, Des2Utils.OPER_DECRYPT);
				if(isByteArrayEmpty(codecData))
				{
					error = "Decrypt fail";
					return false;
				}
				
				this.plainData = substractPadding(codecData);
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.DESede_CBC_NoPadding))
			{
				byte[] codecData = Des2Utils.do3DesCBC(cipherData, key, initVector, Des2Utils.OPER_DECRYPT);
				if(isByteArrayEmpty(codecData))
				{
					error = "Decrypt fail";
					return false;
				}
				
				this.plainData = substractPadding(codecData);
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.AES_ECB_NoPadding))
			{
				byte[] codecData = Des2Utils.doAesECB(cipherData, key, Des2Utils.OPER_DECRYPT);
				if(isByteArrayEmpty(codecData))
				{
					error = "Decrypt fail";
					return false;
				}
				
				this.plainData = substractPadding(codecData);
				return true;
			}
			else if(algorithm.equals(CryptAlgorithmEnum.AES_CBC_NoPadding))
			{
				byte[] codecData = Des2Utils.doAesCBC(cipherData, key, initVector, Des2Utils.OPER_DECRYPT);
				if(isByteArrayEmpty(codecData))
				{
					error = "Decrypt fail";
					return false;
				}
				
				this.plainData = substractPadding(codecData);
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			error = "doDecrypt error: " + e.getMessage();
			return false;
		}
	}

	public byte[] getPlainData() {
		return plainData;
	}
	
	/**
	 * Hex views of the byte fields go through ByteUtils in both directions; each hex setter
	 * replaces the field with the converted array.
	 */
	public String getPlainDataHex() {
		return ByteUtils.byteArrayToHex(plainData);
	}

	public void setPlainData(byte[] plainData) {
		this.plainData = plainData;
	}
	
	public void setPlainDataHex(String hexStr) {
		this.plainData = ByteUtils.hexToByteArray(hexStr);
	}

	public byte[] getCipherData() {
		return cipherData;
	}
	
	public String getCipherDataHex() {
		return ByteUtils.byteArrayToHex(cipherData);
	}

	public void setCipherData(byte[] cipherData) {
		this.cipherData = cipherData;
	}
	
	public void setCipherDataHex(String hexStr) {
		this.cipherData = ByteUtils.hexToByteArray(hexStr);
	}

	public byte[] getKey() {
		return key;
	}
	
	public String getKeyHex() {
		return ByteUtils.byteArrayToHex(key);
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
	
	public void setKeyHex(String hexStr) {
		this.key = ByteUtils.hexToByteArray(hexStr);
	}

	public byte[] getInitVector() {
		return initVector;
	}
	
	public String getInitVectorHex() {
		return ByteUtils.byteArrayToHex(initVector);
	}

	public void setInitVector(byte[] initVector) {
		this.initVector = initVector;
	}
	
	public void setInitVectorHex(String hexStr) {
		this.initVector = ByteUtils.hexToByteArray(hexStr);
	}

	public int getPadding() {
		return padding;
	}

	/**
	 * Needed before doDecrypt on a fresh instance so the filler gets stripped; a negative value is
	 * reset to zero by the readiness check.
	 */
	public void setPadding(int padding) {
		this.padding = padding;
	}
	
	public CryptAlgorithmEnum getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Gives a readable message instead of throwing when no algorithm was set.
	 */
	public String getAlgorithmName() 
	{
		if(algorithm == null)
			return "No algorithm specified";
		else
			return algorithm.name();
	}

	/**
	 * Read after a false return to learn which check or operation failed.
	 */
	public String getError() {
		return error;
	}
}
