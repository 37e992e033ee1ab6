/*
 * Parses a debug command line of the form keyword -name=value ... at construction, into a keyword
 * and a name-to-value map, and then answers lookups on them. The keyword is the trimmed text
 * before the first '-', or the whole trimmed line when there is no '-'. A line with no keyword is
 * invalid.
 */
package com.eg.intf3.tcp.fordebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 测试命令行。用来实现测试命令的处理。
 * 
 * 命令行定义如下：
 * keyword -param1=test1 -param2=test2 -param3=test3
 * 
 * keyword: 指示命令类型,字符串形式,位于第一个'-'之前.(必须参数,如果没有的话,则为无效命令行。)
 * parames: 与keyword配合使用, 用来传递命令的细节. 比如 -param1=test1
 * 
 * 命令行举例：
 * reg
 * ustat -imei=867364030000337
 * test -imei=867364030000337 -msgtype=ustat -msgid=1234567
 * 
 */
public class CommandLine
{
	private String line;
	private String keyword;
	/**
	 * This stays null until the first parameter is stored, and every getter treats null as meaning
	 * no parameters.
	 */
	private Map<String, String> paramMap;
	
	
	public CommandLine(String lineText)
	{
		this.line = lineText;
		
		this.parse();
	}
	
	
	private void parse()
	{
		if(line == null || line.equals(""))
		{
			return;
		}
			
		String text = line.trim();
		
		int dashIndex = text.indexOf('-');
		
		if(dashIndex == -1)
		{
			this.keyword = text;
			return;
		}
		
		this.keyword = text.substring(0, dashIndex).trim();
		text = text.substring(dashIndex);
		
		char[] charArray = text.toCharArray();
		List<Character> tmpList = new ArrayList<Character>();
		String curParamName = null;
		String curParamValue = null;
		boolean findName = false;
		boolean findValue = false;
		
		// A '-' starts a name and stores any pending value, '=' ends the name and starts a value,
		// and any other character is collected. For example, "-a=1 -b=2" gives a=1 and b=2, with
		// spaces trimmed. A '-' inside a value also starts a new name, so "-n=-5" stores nothing.
		for(int i = 0; i < charArray.length; i++)
		{
			if(charArray[i] == '-')
			{
				if(findValue)
				{
					curParamValue = getStringFromList(tmpList);
					this.putParam(curParamName, curParamValue);
					
					curParamName = null;
					curParamValue = null;
				}
				
				findName = true;
				findValue = false;
				
				tmpList.clear();
				continue;
			}
			else if(charArray[i] == '=')
			{
				// A second '=' keeps the current name and restarts the value, so "-a=1=2" gives
				// a=2.
				if(findName)
				{
					curParamName = getStringFromList(tmpList);
				}
				
				findName = false;
				findValue = true;
				
				tmpList.clear();
				continue;
			}
			else
			{
				tmpList.add(charArray[i]);
			}
		}
		
		// The last value has no following '-' to store it inside the loop, so it is stored here; a
		// trailing name without '=' is dropped.
		if(findValue)
		{
			curParamValue = getStringFromList(tmpList);
			this.putParam(curParamName, curParamValue);
		}
		
		tmpList.clear();
	}
	
	public String showInfo()
	{
		String info = "";
		
		if(this.isValid())
		{
			info += "keyword=" + this.keyword;
			
			if(paramMap != null && paramMap.size() > 0)
			{
				String pn;
				String pv;
				
				// Parameters appear in HashMap iteration order, not in the order they were
				// written.
				for(Iterator<String> iter = paramMap.keySet().iterator(); iter.hasNext(); )
				{
					pn = iter.next();
					pv = paramMap.get(pn);
					
					info += ", " + pn + "=" + pv;
				}
			}
		}
		else
		{
			info += "not valid, line=" + this.line;
		}
		
		return info;
	}
	
	private String getStringFromList(List<Character> list)
	{
		// Only an empty list gives null, which putParam skips; a value of spaces only, as in "-a=
		// ", trims to "" and is still stored.
		if(list.size() == 0)
		{
			return null;
		}
		
		char[] charArray = new char[list.size()];
		
		for(int i = 0; i < charArray.length; i++)
		{
			charArray[i] = list.get(i);
		}
		
		return new String(charArray).trim();
	}
	
	
	private void putParam(String pName, String pValue)
	{
		if(pName == null || pValue == null)
		{
			return;
		}
		
		if(paramMap == null)
		{
			paramMap = new HashMap<String, String>();
		}
		
		paramMap.put(pName, pValue);
	}
	
	
	public boolean isValid()
	{
		if(this.keyword == null || this.keyword.equals(""))
		{
			return false;
		}
		
		return true;
	}


	public String getKeyword()
	{
		return keyword;
	}
	
	
	public boolean hasParam(String paramName)
	{
		if(paramMap == null)
		{
			return false;
		}
		
		return paramMap.containsKey(paramName);
	}
	
	/**
	 * 简化的getParamValue()
	 * @param paramName
	 * @return
	 */
	public String getPV(String paramName)
	{
		return this.getParamValue(paramName);
	}
	
	
	public String getParamValue(String paramName)
	{
		if(paramMap == null)
		{
			return null;
		}
		
		return paramMap.get(paramName);
	}
	
	/**
	 * 简化的getParamValue()。将结果转成int型
	 * @param paramName
	 * @return
	 */
	public int getPVInt(String paramName)
	{
		// An absent parameter gives 0, and a non-numeric one such as -id=abc gives -1.
		String pv = this.getPV(paramName);
		if(pv == null)
		{
			return 0;
		}
		
		try
		{
			return Integer.parseInt(pv);
		}
		catch(Exception ex)
		{
			return -1;
		}
	}
}
