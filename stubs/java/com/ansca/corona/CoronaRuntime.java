// Stand-in for the Corona runtime's CoronaRuntime, the host that loads the plug-in. Only its type
// is used here.
package com.ansca.corona;

public class CoronaRuntime {
}
