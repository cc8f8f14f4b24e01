// Stand-in for WebSphere's JSP runtime base class, which no registry serves: it hands on to
// Jasper's HttpJspBase, whose service() calls the page's _jspService.
package com.ibm.ws.jsp.runtime;

public abstract class HttpJspBase extends org.apache.jasper.runtime.HttpJspBase {
}
