/*
 * Drives MxKeyMappingMgrCSPService against KeyMappingMgrStandIn. It covers the service start on
 * boot, a full document sent through the bound Messenger, the error answer for each kind of
 * unapplied part, and the answer when no key mapping service is registered.
 */
package com.symbol.mxmf.csp.keymappingmgr;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import com.symbol.keymapping.KeyMapping;
import com.symbol.keymapping.KeyMappingMgrStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MxKeyMappingMgrCSPServiceTest
{
	static private String DOC = "<wap-provisioningdoc>";
	static private String CHAR = "<characteristic type=\"KeyMappingMgr\">";
	static private String END = "</characteristic></wap-provisioningdoc>";


	@Test
	public void bootStartsService()
	{
		// Only the started Intent's component is compared, not its action or extras.
		Intent started = HostStart.boot();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), MxKeyMappingMgrCSPService.class), started.getComponent());
	}


	@Test
	public void appliesDocumentThroughBoundService() throws Exception
	{
		KeyMappingMgrStandIn mgr = HostStart.register();
		// Saving before the document makes shift F1 = 50 a saved override, which the query inside
		// the document reads.
		mgr.setOverride(new KeyMapping("shift", "F1", 50));
		mgr.saveChanges();
		String body = "<parm name=\"Table\" value=\"base\"/><parm name=\"Key\" value=\"SCAN\"/><parm name=\"KeyCode\" value=\"66\"/>"
				+ "<parm name=\"Table\" value=\"shift\"/><parm name=\"Key\" value=\"F1\"/>";
		String reset = "<parm name=\"KeyCode\" value=\"\"/>";

		// Trace: base SCAN is set to 66, and the query for shift F1 reads the saved 50. The empty
		// KeyCode then drops the pending shift F1 override, so the save leaves only base SCAN
		// overridden and shift F1 back at its default of 132.
		String answer = HostStart.send(HostStart.boot(), DOC + CHAR + body + "<parm-query name=\"KeyCode\"/>" + reset + END);

		// The query reads the saved mapping; the changes are saved after the document
		assertEquals(DOC + CHAR + body + "<parm name=\"KeyCode\" value=\"50\"/>" + reset + END, answer);
		assertEquals("[KeyMapping(base:SCAN=>66[0])=>, KeyMapping(base:F1=>131[0])=>, KeyMapping(shift:SCAN=>103[0])=>, KeyMapping(shift:F1=>132[0])=>]",
				mgr.getAllCurrent().toString());
	}


	@Test
	public void unappliedPartsBecomeErrors()
	{
		HostStart.register();
		MxKeyMappingMgrCSPService service = new MxKeyMappingMgrCSPService();
		// Parms that applied are echoed unchanged; each failed parm becomes a parm-error in its
		// place, and the nested characteristic becomes a characteristic-error.
		assertEquals(DOC + CHAR
				+ "<parm-error name=\"KeyCode\" value=\"5\" desc=\"missing Table or Key\"/>"
				+ "<parm-error name=\"Table\" value=\"alt\" desc=\"unsupported table\"/>"
				+ "<parm name=\"Table\" value=\"base\"/>"
				+ "<parm-error name=\"Key\" value=\"F9\" desc=\"unsupported key\"/>"
				+ "<parm name=\"Key\" value=\"F1\"/>"
				+ "<parm-error name=\"KeyCode\" value=\"x\" desc=\"invalid number\"/>"
				+ "<parm-error name=\"Color\" value=\"red\" desc=\"unsupported parm\"/>"
				+ "<characteristic-error type=\"Inner\" desc=\"unsupported characteristic\"/>"
				+ END,
				service.processXml(DOC + CHAR
						+ "<parm name=\"KeyCode\" value=\"5\"/>"
						+ "<parm name=\"Table\" value=\"alt\"/><parm name=\"Table\" value=\"base\"/>"
						+ "<parm name=\"Key\" value=\"F9\"/><parm name=\"Key\" value=\"F1\"/>"
						+ "<parm name=\"KeyCode\" value=\"x\"/><parm name=\"Color\" value=\"red\"/>"
						+ "<characteristic type=\"Inner\"/>" + END));
		// An unsupported type replaces the whole characteristic, including its parm.
		assertEquals(DOC + "<characteristic-error type=\"Clock\" desc=\"unsupported characteristic\"/></wap-provisioningdoc>",
				service.processXml(DOC + "<characteristic type=\"Clock\"><parm name=\"p\" value=\"1\"/>" + END));
		// An unclosed document is answered with the service's own invalid XML error.
		assertEquals(DOC + "<characteristic-error type=\"document\" desc=\"invalid XML\"/></wap-provisioningdoc>",
				service.processXml(DOC + CHAR));
		// A parser error document is passed on as XmlDoc rendered it.
		assertEquals(DOC + "<characteristic-error type=\"XmlParser Semantic Error\" desc=\"has no characteristic\"></characteristic-error></wap-provisioningdoc>",
				service.processXml(DOC + "</wap-provisioningdoc>"));
	}


	@Test
	public void missingKeyMappingServiceIsException()
	{
		// With the service marked unavailable, getKeyMappingMgr gets null, so the whole
		// characteristic becomes an exception error and ResetAll is never tried.
		ShadowServiceManager.setServiceAvailability(MxKeyMappingMgrCSPService.KEYMAPPING_SERVICE, false);
		assertEquals(DOC + "<characteristic-error type=\"KeyMappingMgr\" desc=\"exception\"/></wap-provisioningdoc>",
				new MxKeyMappingMgrCSPService().processXml(DOC + CHAR + "<parm name=\"ResetAll\" value=\"1\"/>" + END));
	}

}
