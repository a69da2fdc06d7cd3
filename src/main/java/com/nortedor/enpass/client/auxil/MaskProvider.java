/*
 * Decides which extensions and request URIs are masked, from a properties file named by the
 * enpass.client.mask.file setting and loaded from the classpath on construction. Extensions and
 * exact URIs are map keys for direct lookup, while prefix, substring and suffix patterns are lists
 * that isMaskUri scans in turn. A separate key set holds the URIs that isTransPostUri reports.
 * Load errors are printed and leave the tables as far as they were filled.
 */
package com.nortedor.enpass.client.auxil;

import com.nortedor.enpass.client.util.PropMngr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaskProvider {
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Every value put in these maps is "1"; only the keys are looked up.
	 */
	Map maskExtensions = new HashMap();
	Map maskUris = new HashMap();
	List maskPrefixs = new ArrayList();
	List maskContains = new ArrayList();
	List maskPostfixs = new ArrayList();

	Map transPostUris = new HashMap();

	public MaskProvider() {
		setMasks();
	}

	public boolean isMaskExtension( String extension )
	{
		return maskExtensions.containsKey(extension);
	}

	public boolean isTransPostUri( String uri )
	{
		return transPostUris.containsKey(uri);
	}

	/**
	 * Checks the exact match first, then the prefix, substring and suffix lists, and returns true
	 * on the first hit.
	 */
	public boolean isMaskUri( String uri )
	{
		if( maskUris.containsKey(uri) ) return true;

		String maskStr=null;
		if( maskPrefixs.size() > 0 )
		{
			Iterator it = maskPrefixs.iterator();
			while(it.hasNext())
			{
				maskStr = (String)it.next();
				// An empty pattern is skipped because startsWith, indexOf and endsWith all accept
				// the empty string, so it would match every URI.
				if( "".equals(maskStr) ) continue;

				if( uri.startsWith(maskStr) ) return true;
			}
		}

		if( maskContains.size() > 0 )
		{
			Iterator it = maskContains.iterator();
			while(it.hasNext())
			{
				maskStr = (String)it.next();
				if( "".equals(maskStr) ) continue;

				if( uri.indexOf(maskStr) != -1 ) return true;
			}
		}

		if( maskPostfixs.size() > 0 )
		{
			Iterator it = maskPostfixs.iterator();
			while(it.hasNext())
			{
				maskStr = (String)it.next();
				if( "".equals(maskStr) ) continue;

				if( uri.endsWith(maskStr) ) return true;
			}
		}

		return false;
	}

	/**
	 * Adds to the existing tables without clearing them, so calling it again duplicates list
	 * patterns.
	 */
	public void setMasks()
	{
		try
		{
			Properties prop = new Properties();
			// A name without a leading slash resolves against this class's package. A missing
			// resource returns null, prop.load then throws, and the catch leaves every table
			// empty.
			InputStream in = getClass().getResourceAsStream(
									PropMngr.getInst().getProp("enpass.client.mask.file"));
			prop.load(in);
			in.close();

			// Extensions come from one comma-separated value, so "gif,css" adds the keys gif and
			// css.
			StringTokenizer stnz = new StringTokenizer(prop.getProperty("mask.extensions", ""),",");
			String extension;
			int tokenCnt = stnz.countTokens();
			for ( int i=0; i<tokenCnt; i++ )
			{
				extension = stnz.nextToken();
				maskExtensions.put(extension,"1");
			}

			String key="";
			for( Enumeration uriProps = prop.propertyNames();
									uriProps.hasMoreElements(); )
			{
				key = (String)uriProps.nextElement();

				// Keys match by prefix, so mask.uri1 and mask.uri.login both add exact URIs. Each
				// key goes to the first branch whose prefix it starts with, and its value becomes
				// one entry.
				if( key.startsWith("mask.uri") )
				{
					maskUris.put( prop.getProperty(key), "1" );
				}
				else if( key.startsWith("mask.prefix") )
				{
					maskPrefixs.add( prop.getProperty(key) );
				}
				else if( key.startsWith("mask.contain") )
				{
					maskContains.add( prop.getProperty(key) );
				}
				else if( key.startsWith("mask.postfix") )
				{
					maskPostfixs.add( prop.getProperty(key) );
				}
				else if( key.startsWith("trans.postUri") )
				{
					transPostUris.put( prop.getProperty(key), "1" );
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (log.isInfoEnabled())
			log.info("mask.extensions=["+maskExtensions+"]");

		if (log.isInfoEnabled())
			log.info("mask.uris=["+maskUris+"]");

		if (log.isInfoEnabled())
			log.info("mask.prefixUris=["+maskPrefixs+"]");

		if (log.isInfoEnabled())
			log.info("mask.containUris=["+maskContains+"]");

		if (log.isInfoEnabled())
			log.info("mask.postfixUris=["+maskPostfixs+"]");

		if (log.isInfoEnabled())
			log.info("trans.postUris=["+transPostUris+"]");
	}
}
