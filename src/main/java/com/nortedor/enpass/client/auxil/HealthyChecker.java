/*
 * Tracks which of several enPass servers are reachable and hands out their URLs in turn. The
 * constructor reads matching comma-separated C2S and S2S URL lists. run, scheduled as a TimerTask,
 * probes each S2S URL and updates a shared per-server state array, and the getters choose a server
 * under that array's lock. A state is 'Y' alive, 'N' dead, or 'U' last handed out by getUrlS2S.
 * getUrlC2S returns the C2S URL of the server the next getUrlS2S would pick, without changing any
 * state.
 */
package com.nortedor.enpass.client.auxil;

import com.nortedor.enpass.client.exception.EpException;
import com.nortedor.enpass.client.util.HttpClient3Factory;
import com.nortedor.enpass.client.util.PropMngr;

import java.util.StringTokenizer;
import java.util.TimerTask;

import javax.servlet.ServletContext;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HealthyChecker extends TimerTask
{
	private final Log log = LogFactory.getLog(getClass());

	ServletContext servletContext;

	String[] siblingServersC2S;
	String[] siblingServersS2S;

	/**
	 * One entry per server, shared with the timer thread; index i names the same server in both
	 * URL arrays.
	 */
	char[] state;

	public HealthyChecker(ServletContext servletContext)
		throws EpException
	{
		this.servletContext = servletContext;
		
		String property;
		StringTokenizer stnz=null;
		int tokenCnt=0;

		property = PropMngr.getInst().getProp("enpass.server.url.c2s");

		if( property != null && property.length() > 0 )
		{
			stnz = new StringTokenizer(property,",");
			tokenCnt = stnz.countTokens();
			siblingServersC2S = new String[tokenCnt];

			for( int i=0; i<tokenCnt; i++ )
			{
				siblingServersC2S[i] = stnz.nextToken();
			}
		}

		property = PropMngr.getInst().getProp("enpass.server.url.s2s");

		if( property != null && property.length() > 0 )
		{
			stnz = new StringTokenizer(property,",");
			// The two lists must have the same count so their indexes line up. If the C2S property
			// is absent, tokenCnt is still zero, so any non-empty S2S list fails here with
			// EpException.
			if( tokenCnt != stnz.countTokens() )
			{
				if (log.isInfoEnabled())
					log.info("C2S count is not matched with S2S count.");

				throw new EpException();
			}

			tokenCnt = stnz.countTokens();
			siblingServersS2S = new String[tokenCnt];

			for( int i=0; i<tokenCnt; i++ )
			{
				siblingServersS2S[i] = stnz.nextToken();
			}
		}

		state = new char[tokenCnt];

		synchronized(state)
		{
			for( int i=0; i<state.length; i++ )
			{
				state[i] = 'Y';
			}
		}
	}
	
	public void run()
	{

if (log.isInfoEnabled())
{
	log.info("enPass client HealthyChecker start!!");
}
		boolean isServerAlive=false;
		GetMethod method=null;

		for( int i=0; i< siblingServersS2S.length; i++ )
		{
			// "healthyCheck" is appended directly, so each configured S2S URL must end with its
			// own separator.
			method = new GetMethod(siblingServersS2S[i]+"healthyCheck");
			try
			{
				HttpClient3Factory.getInst().executeMethod(method);
				if( method.getStatusCode() == 200 )
				{
					synchronized(state)
					{
						isServerAlive=true;
						// Only 'N' turns back to 'Y', so a server holding 'U' keeps its place in
						// the rotation. A non-200 reply or any exception sets 'N', even over 'U'.
						if( state[i] == 'N' ) state[i] = 'Y';
					}
				}
				else
				{
					synchronized(state)
					{
						state[i] = 'N';
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				synchronized(state)
				{
					state[i] = 'N';
				}
			} finally
			{
				method.releaseConnection();
			}
		}

		// "_enpass_gone_" is set to "true" only when no server answered 200 this round, and is
		// removed once any server does.
		if (isServerAlive)
		{
			servletContext.removeAttribute("_enpass_gone_");
		}
		else
		{
			servletContext.setAttribute("_enpass_gone_","true");
			if (log.isInfoEnabled())
				log.info("All of servers is not alive!!");
		}
	}

	public String getUrlS2S()
	{
		int i=0;

		for( i=0; i< state.length; i++ )
			log.info("getUrlS2S::state["+i+"]=["+state[i]+"]");

		synchronized(state)
		{
			if( state.length == 1 )
			{
				if( state[0] != 'N' ) return siblingServersS2S[0];
				return "NONE";
			}

			boolean notAvailable=true;

			// The first 'U' moves to the next server not marked 'N', and that server is returned.
			// With Y,U,Y the call returns index 2 and leaves Y,Y,U; the following call wraps round
			// to index 0. When the 'U' server is the only live one, next equals i, and writing 'U'
			// last keeps the mark.
			for( i=0; i<state.length; i++ )
			{
				if( state[i] != 'N' )
				{
					notAvailable = false;

					if( state[i] == 'U' )
					{
						int next = nextAlive(i);
						state[i]='Y';
						state[next]='U';
						return siblingServersS2S[next];
					}
				}
			}

			if( notAvailable ) return "NONE";

			// No server holds 'U' yet (a first call, or the marked one was set 'N'). Starting from
			// the last index wraps to the first live server from index 0, which becomes the new
			// 'U'.
			i = nextAlive(state.length-1);
			state[i]='U';
			return siblingServersS2S[i];
		}
	}

	// the first server after the i-th, in turn, that the health check has not marked dead
	private int nextAlive(int i)
	{
		// Never ends if every entry is 'N'; both getters return "NONE" before calling it in that
		// case.
		do
		{
			i = (i+1) % state.length;
		} while( state[i] == 'N' );
		return i;
	}

	public String getUrlC2S()
	{
		synchronized(state)
		{
			if( state.length == 1 )
			{
				if( state[0] != 'N' ) return siblingServersC2S[0];
				return "NONE";
			}

			boolean notAvailable=true;

			for( int i=0; i<state.length; i++ )
			{
				if( state[i] != 'N' )
				{
					notAvailable = false;

					// Picks the same server getUrlS2S would pick next, but leaves every state
					// unchanged.
					if( state[i] == 'U' ) return siblingServersC2S[nextAlive(i)];
				}
			}

			if( notAvailable ) return "NONE";

			return siblingServersC2S[nextAlive(state.length-1)];
		}
	}
}
