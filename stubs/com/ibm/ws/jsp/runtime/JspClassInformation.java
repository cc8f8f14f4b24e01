// Stand-in for WebSphere's JSP runtime interface, which no registry serves: what a compiled page
// reports about itself.
package com.ibm.ws.jsp.runtime;

public interface JspClassInformation {
	String[] getDependants();

	String getVersionInformation();

	boolean isDebugClassFile();
}
