/*
 * Builds and parses tag-length-value byte records. Each TLV holds either a raw byte value or a
 * list of child TLVs, and `len` is kept in step with that payload by `setValue` and `addSon`.
 * `toArray` trusts `len` when it writes the header, then writes the payload, recursing into
 * children. Static helpers join TLVs back to back, split bytes into a flat list and look entries
 * up by tag.
 */
package com.eg.intf3.datapkg;

import com.eg.intf3.security.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssin.util.MyConverter;

public class TLV implements Serializable
{
	private static final long serialVersionUID = 2811205240207182050L;
	private static final Logger logger = LoggerFactory.getLogger(TLV.class);
	
	// 这个tag的有效范围只接受 [0x01,0xEF] [0xF000,0xFEFF]这个里面的，其它的不要
	private int tag;
	private int len = 0;// 这个是value的长度
	private boolean isList ;
	private byte[] value;   // 表示value的内容
	private List<TLV> sonList;// 这个表示有其它的tlv，即此tlv是一个复合型的，必须注意
	
	public TLV()
	{
		this.tag = 0;
		this.len = 0;
		this.isList  = false;
	}
	
	public TLV(final int tag)
	{
		this();
		this.tag = tag;
	}
	
	public TLV(final int tag , byte[] value)
	{
		this(tag);
		this.setValue(value);
	}
	
	@Deprecated///作废，尽量别用
	public void addSon(final TLV son)
	{
		if(this.sonList == null) this.sonList = new ArrayList<TLV>();
		this.sonList.add(son) ;
		this.isList = true;
		// `len` becomes the byte count of all children's encodings, recomputed after each add, so
		// the header written by `toArray` covers the whole nested payload.
		this.len = 0;
		for(TLV tlv : this.sonList)this.len += tlv.toArray().length ;
	}
	
	// 根据本身的条件判断
	public boolean isValid()
	{
		// 1.判断tag
		int curTag = this.tag >= 0? this.tag : (this.tag + 256) ;
		// One-byte tags lie in 0x01..0xEF; two-byte tags start with a byte in 0xF0..0xFE, the same
		// prefix range that `convertArrayToTLVList` reads as a two-byte tag.
		if(!((curTag>=0x01 && curTag<=0xEF) || (this.tag>=0xF000 && this.tag<=0xFEFF)))
		{
			logger.error("TLV->isValid: tag is not valid");
			return false;
		}
		
		// 2.判断len
		if(!(this.len>=0 && this.len<=0xFFFF))
		{
			logger.error("TLV->isValid: len is not valid. curLen=" + this.len);
			return false;
		}
		
		// 3.判断value或者sonList的值
		if(this.isList)
		{
			if(this.sonList == null || this.sonList.size()==0)
			{
				logger.error("TLV->isValid: sonList must not null or empty");
				return false;
			}
		}
		// 本身若还有len，必须非空，且长度和len一样
		else if(this.len>0)
		{
			// A leaf's `len` must equal `value.length`, because `toArray` writes `len` as the
			// header and then the whole value.
			if(this.value == null || this.value.length != this.len)
			{
				logger.error("TLV->isValid: value must not null.");
				return false;
			}
		}
		
		// 4.都很正常
		return true;
	}
	
	/**
	 * True only for a valid TLV holding a raw value of exactly `predictLen` bytes; a TLV built
	 * only with `addSon` has no value and gets false.
	 */
	public boolean isValidValueLen(int predictLen)
	{
		if(!this.isValid())return false;
		
		if(this.value==null) return false;
		if(this.value.length != predictLen) return false;
		
		return true;
	}
	
	public byte[] toArray()
	{
		// 1.先判断本身及value是否合法，若不合法则不操作
		if(!this.isValid()) return null;
		
		// 2.TLV自己是合法的，正常转换
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int curTag = this.tag >= 0? this.tag : (this.tag + 256) ;
			
			// 3.先转换 tag
			if( curTag>=0x01 && curTag<=0xEF)
			{
				// 单tag，长度即为一个字节
				baos.write(this.tag);
			}
			else
			{
				// 多tag，长度为两个字节
				baos.write(ByteUtils.getArrayFromLong(this.tag, 2));
			}
			
			// 4.再转换 len
			if(this.len <= 0xFE)
			{
				// Lengths up to 0xFE fit in one byte, so 200 is written as 0xC8. 0xFF is kept as
				// the marker for a longer length, so 255 becomes 0xFF followed by two bytes, which
				// is why `isValid` caps `len` at 0xFFFF.
				baos.write(this.len);
			}
			else
			{
				baos.write(0xFF);
				baos.write(
						ByteUtils.getArrayFromLong(this.len, 2));
			}
			
			//5.最后转换 value或sonList
			if(this.len > 0)
			{
				if(this.isList)
				{
					for(TLV tlv : this.sonList)
					{
						baos.write(tlv.toArray());
					}
				}
				else
				{
					baos.write(this.value);
				}
			}
			
			byte[] array = baos.toByteArray();
			
			baos.close();
			
			return array;
		}
		catch(Exception ex)
		{
			TLV.logger.error("toArray error", ex);
			return null;
		}
		
	}

	@Deprecated///作废，尽量别用
	public void fromArray(byte[] array)
	{
		
	}
	
	@Deprecated///作废，尽量别用
	public void showStructure()
	{
		if(!this.isValid())
		{
			logger.info("This TLV is not valid");
		}
		
		logger.info("TLV Structure: tag=" + this.tag 
				+ " , len=" + this.len);
		
		if(this.isList)
		{
			for(TLV son : this.sonList)
			{
				son.showStructure();
			}
		}
		else if(this.len > 0)
		{
			logger.info("value=" + MyConverter.showByteArray16(this.value));
		}
	}

	public byte[] getValue()
	{
		return value;
	}

	public void setValue(byte[] value)
	{
		this.value = value;
		this.isList = false;
		if(this.sonList != null)
		{
			this.sonList.clear();
			this.sonList = null;
		}
		
		if(value == null)this.len = 0;
		else this.len = value.length;
	}

	public int getTag()
	{
		return tag;
	}

	public void setTag(int tag)
	{
		this.tag = tag;
	}

	public int getLen()
	{
		return len;
	}

	public boolean isList() {
		return isList;
	} 
	
	// 将多个TLV转化为字节数组
	public static byte[] convertTLVListToArray(final List<TLV> tlvList)
	{
		// An entry whose `toArray` gives null is skipped, so a list of only invalid TLVs yields an
		// empty array, not null.
		if(tlvList == null || tlvList.size()==0)return null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for(TLV tlv : tlvList)
			{
				byte[] tmpArray = tlv.toArray();
				if(tmpArray != null && tmpArray.length > 0)
				{
					baos.write(tlv.toArray());
				}
			}
			byte[] array = baos.toByteArray();
			baos.close();
			return array;
		}
		catch(Exception ex)
		{
			logger.error("convertTLVListToArray error: " + ex.getMessage(), ex);
			return null;
		}
		
	}
	
	// 将字节数组转为TLV列表(是复合结构)； 
	// 如果全部合法，则得出TLV列表，注意也可能就一个
	// 如果解析出错，则返回空
	public static List<TLV> convertArrayToTLVList(byte[] array)
	{
		if(array==null || array.length==0)return null;
		List<TLV> list = new ArrayList<TLV>();
		
		// Polling consumes input. If it ends inside a tag or length, `poll` returns null, unboxing
		// it to a byte throws, and the catch returns null for the whole call.
		Queue<Byte> queue = new LinkedList<Byte>();
		for(int i=0; i<array.length; ++i)
		{
			queue.offer(array[i]);
		}

		try
		{
			while( !queue.isEmpty())
			{
				int tag = 0, len = 0;
				byte[] value = null;  // 表示value的内容
				
				// 先看tag
				byte b = queue.poll();
				// As signed bytes, (byte)0xF0 is -16 and (byte)0xFE is -2, so only 0xF0..0xFE
				// start a two-byte tag; 0xFF (-1) stays a one-byte tag.
				if(b >= (byte)0xF0 && b <= (byte)0xFE)
				{
					tag = ByteUtils.getIntFromArray( 
							new byte[]{b, queue.poll()} );
				}
				else
				{
					tag = ByteUtils.b2i(b);
				}
				
				// 再看len
				b = queue.poll();
				if(b == (byte)0xFF)
				{
					len = ByteUtils.getIntFromArray( 
							new byte[]{queue.poll(),queue.poll()});
				}
				else
				{
					len = ByteUtils.b2i(b);
				}
				
				// 最后看value
				if(queue.size() < len)break;
				
				// A declared length longer than the remaining bytes ends the loop first, keeping
				// the entries already parsed.
				value = new byte[len];
				for(int i=0; i<value.length; ++i)
				{
					value[i] = queue.poll();
				}
				
				// Each entry becomes a leaf, so nested TLVs come back as raw bytes for the caller
				// to parse again.
				TLV tlv = new TLV(tag, value);
				list.add(tlv);
			}
		
			if(list.size() == 0)return null;
			return list;
		}
		catch(Exception ex)
		{
			logger.error("convertArrayToTLVList error: " + ex.getMessage(), ex);
			return null;
		}
	}
	
	public static TLV findTLVByTag(final List<TLV> list, int tag)
	{
		if(ByteUtils.isEmpty(list))return null;
		
		for(TLV tlv : list)
		{
			if(tlv.getTag() == tag)return tlv;
		}
		
		return null;
	}
	
	public static List<TLV> findTLVsByTag(final List<TLV> listMain, int tag)
	{
		if(ByteUtils.isEmpty(listMain))return null;
		List<TLV> list = null;
		
		for(TLV tlv : listMain)
		{
			if(tlv.getTag() == tag)
			{
				// The list is created on the first match, so no match returns null rather than an
				// empty list.
				if(list==null) list = new ArrayList<TLV>();
				list.add(tlv);
			}
		}
		
		return list;
	}
}
