/*
 * Checks that the invoice selection page URL and the socket URL are built from the request context
 * and the invoice config. Both URLs must carry the expected query values, be signed with MD5 over
 * the client credentials and a timestamp, and share one link key.
 */
package kd.pmgt.pmbs.mservice.impl.invoicecloud;

import static kd.pmgt.pmbs.example.HostExample.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.business.invoicecloud.IFrameParam;
import kd.pmgt.pmbs.business.invoicecloud.ImportInvoiceParam;
import kd.pmgt.pmbs.common.utils.invoicecloud.MD5;

class InvoiceForPCServiceImplTest {

    private static Map<String, String> query(String url) {
        Map<String, String> params = new HashMap<>();
        // Takes the part after ? and splits it on &, then splits each pair at its first =. Values
        // are not URL-decoded, so encoded values such as ghf_mc are compared in encoded form, and
        // a later duplicate key overwrites an earlier one.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return params;
    }

    @Test
    void pageAndSocketUrlsAreSignedAndShareTheLinkKey() throws Exception {
        RequestContext.get().setUserId("42");
        RequestContext.get().setClientFullContextPath("http://127.0.0.1:8080/ierp/");
        DynamicObject config = bill("inv_config", "client_id", "cid", "client_secret", "secret", "taxregnum", "TAX1");
        // The form view lambda returns page-7, which the socket URL must carry as pageid.
        IFrameParam frame = new InvoiceForPCServiceImpl().getFrameParam(
                new ImportInvoiceParam(config, "PA-9", " ", bill("bos_org", "name", "甲 公司")), () -> "page-7");

        assertEquals("e2fc714c4727ee9395f324cd2e7f331f", MD5.md5crypt("abcd"));
        assertTrue(frame.getUrl().startsWith("http://127.0.0.1:8080/invoice/pc/selectInvoice?"));
        Map<String, String> page = query(frame.getUrl());
        assertEquals("PA-9", page.get("billNumber"));
        assertEquals("0", page.get("bxd_key"));
        // The org name is URL-encoded as UTF-8, with the space turned into +.
        assertEquals("%E7%94%B2+%E5%85%AC%E5%8F%B8", page.get("ghf_mc"));
        // The page signature is the MD5 of client id, secret, tax number, user id 42 and the URL's
        // own timestamp, joined with no separators. The socket signature leaves out the tax number
        // and the user id.
        assertEquals(MD5.md5crypt("cidsecretTAX142" + page.get("timestamp")), page.get("sign"));

        assertTrue(frame.getSocketUrl().startsWith("http://127.0.0.1:8080/ierp/invoicecloud/ws.html?"));
        Map<String, String> socket = query(frame.getSocketUrl());
        assertEquals(MD5.md5crypt("cidsecret" + socket.get("timestamp")), socket.get("sign"));
        assertEquals(page.get("linkKey"), socket.get("linkKey"));
        assertEquals("page-7", socket.get("pageid"));
        assertEquals("test", socket.get("env"));
    }
}
