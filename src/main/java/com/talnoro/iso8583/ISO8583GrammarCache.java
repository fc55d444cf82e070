/*
 * Caches compiled DFDL grammars per schema URI in one lazily created shared instance. On a miss,
 * getGrammar builds the grammar with a fresh ErrorHandler and keeps it only when the build
 * reported no schema errors.
 */
package com.talnoro.iso8583;

import com.ibm.dfdl.grammar.DFDLGrammarFactory;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ISO8583GrammarCache {
	private static ISO8583GrammarCache cache = null;
    public static synchronized ISO8583GrammarCache getCache() {
    	if(cache == null) {
    		cache = new ISO8583GrammarCache();
    	}
        return cache;
    }

	
	private final DFDLGrammarFactory grammarFactory = new DFDLGrammarFactory();
	
	private final Map<URI, IDFDLGrammar> grammarMap  = new HashMap<URI, IDFDLGrammar>();
	

	public synchronized IDFDLGrammar getGrammar(URI schemaFile, UserFeedback userLog, 
			Log spiLog, boolean reset) throws Exception {

		
		// reset forces a rebuild by dropping any cached entry first.
		if (reset) {
			grammarMap.remove(schemaFile);
		}
		
		IDFDLGrammar grammar = grammarMap.get(schemaFile);
		if (grammar == null) {
			ErrorHandler handler = new ErrorHandler(userLog, spiLog);
			// The shared factory's handler is replaced for each build; getGrammar being
			// synchronized stops another build from swapping it mid-build.
			grammarFactory.setErrorHandler( handler);
			grammar = grammarFactory.buildGrammarFromSchemas( new URI[] {schemaFile}, null);
			
			if (!handler.hasSchemaErrors())	{
				grammarMap.put(schemaFile, grammar);
			}
			else {
				// A grammar with errors is neither cached nor returned, so the caller gets null
				// and the next call builds again.
				grammar = null;
			}
		}
		
		return grammar;
	}

}
