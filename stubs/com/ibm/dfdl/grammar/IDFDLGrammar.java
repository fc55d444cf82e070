// Stand-in for the DFDL processor's compiled grammar API.
package com.ibm.dfdl.grammar;

public interface IDFDLGrammar {
}
