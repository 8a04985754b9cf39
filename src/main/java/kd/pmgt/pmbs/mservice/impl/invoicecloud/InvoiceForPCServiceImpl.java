/*
 * Builds the two addresses an embedded invoice-selection page needs: a viewer URL for the invoice
 * cloud page and a socket URL back into this application. Both are signed with an MD5 digest of
 * client credentials from the supplied config and share one timestamp and one linkKey generated
 * per call. That lets the page and the socket link pair up. Parameter maps are flattened into
 * query strings by a shared helper.
 */
package kd.pmgt.pmbs.mservice.impl.invoicecloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.business.invoicecloud.IFrameParam;
import kd.pmgt.pmbs.business.invoicecloud.ImportInvoiceParam;
import kd.pmgt.pmbs.business.invoicecloud.exception.InvoiceCloudException;
import kd.pmgt.pmbs.common.utils.invoicecloud.InvoiceCloudConfigHelper;
import kd.pmgt.pmbs.common.utils.invoicecloud.MD5;

public class InvoiceForPCServiceImpl implements InvoiceForPCService {
    private static final Log log = LogFactory.getLog(InvoiceForPCServiceImpl.class);
    /**
     * One SecureRandom is shared by all instances and supplies the "random" page parameter.
     */
    private static final Random rand = new SecureRandom();

    /**
     * Creates a new timestamp and linkKey on each call and hands both to the page and socket
     * parameter builders, so every frame has its own link.
     */
    public IFrameParam getFrameParam(ImportInvoiceParam params, IFormView formView)  throws InvoiceCloudException {
        // 共用参数
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Removing the four hyphens from a UUID string leaves 32 hex characters.
        String linkKey= UUID.randomUUID().toString().replace("-", "");
        // 准备参数
        DynamicObject cfg = params.getInvoiceCloudConfig();

        // Starts from the common signed parameters, then adds the bill-specific page fields below.
        Map<String, String> urlParams = getInvoicePCPageCommonParams(cfg, timestamp);
        // 前端页面参数
        // 票据编号
        urlParams.put("billNumber",params.getBillNo());
        // 票据行号
        urlParams.put("serialNo","0");
        // 透传参数，固定占位值
        urlParams.put("ticketParam","11111");
        // 索引类型
        urlParams.put("indexType","kingdeecq000");
        // 发票入账字段
        urlParams.put("bxd_key", StringUtils.defaultIfBlank(params.getBillId(),"0"));
        // WS会话
        urlParams.put("linkKey", linkKey);
        // 校验状态，固定占位值
        urlParams.put("gridParam","1111");
        // 公司名称，需转码
        String companyName = StringUtils.defaultIfBlank(params.getOrg().getLocaleString("name").getLocaleValue(),"no company name");
        // If encoding fails, the name is only logged and "ghf_mc" is left out of the page URL.
        try {
            companyName  = URLEncoder.encode(companyName,"UTF-8");
            urlParams.put("ghf_mc", companyName);
        } catch (UnsupportedEncodingException e) {
            log.info("getFrameParam:companyName [{}]",companyName);
        }

        String trdURL = InvoiceCloudConfigHelper.getViewUrl();

        // 发票PC页面取值地址固定，拼接参数即可
        String url = trdURL + "?" + transferMapToUrlParam(urlParams);
        log.info("getFrameParam:url: {}",url);
        // Passes the same timestamp and linkKey so the socket side matches the page opened above.
        Map<String,String> requestParams = getInvoicePCPageSocketParams(cfg, timestamp, linkKey, formView.getPageId());

        requestParams.put("actionType","selectInvoice");
        // The socket address sits under the client context path plus "invoicecloud", followed by
        // "/ws.html".
        String socketUrl =  getCtxPath()+ "/ws.html?" + transferMapToUrlParam(requestParams);
        log.info("getFrameParam:socketUrl: {}",socketUrl);

        IFrameParam iframeParam = new IFrameParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);

        return iframeParam;
    }

    /**
     * Its signature covers only client_id, client_secret and timestamp, unlike the page signature,
     * which also includes the tax number and user id.
     */
    private Map<String, String> getInvoicePCPageSocketParams(DynamicObject cfg,String timestamp,String linkKey,String pageId) {
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();

        String client_id = cfg.getString("client_id");
        String client_secret = cfg.getString("client_secret");
        String taxRegNum = cfg.getString("taxregnum");
        // PC页面参数
        Map<String,String> urlParams = new HashMap<>(10);
        urlParams.put("timestamp", timestamp);
        urlParams.put("client_id" , client_id);
        urlParams.put("tin", taxRegNum);

        // Concatenation has no separators, so for example client_id "a", secret "b" and timestamp
        // "1" produce the input "ab1".
        String rawSign=client_id+client_secret+timestamp;
        urlParams.put("sign", MD5.md5crypt(rawSign));

        // 用户标识
        urlParams.put("eid", userId);
        // 前端页面标识
        urlParams.put("pageid", pageId);
        // 客户端类型
        urlParams.put("clientType", "pc");
        // WS会话
        urlParams.put("linkKey", linkKey);
        // 环境
        urlParams.put("env", InvoiceCloudConfigHelper.getEnv());
        return urlParams;
    }

    /**
     * Appends "invoicecloud" directly to whatever the request context returns, with no separator
     * added.
     */
    private String getCtxPath(){
        return RequestContext.get().getClientFullContextPath() + "invoicecloud";
    }
    /**
     * 根据参数信息组装发票PC前端页面参数
     * @param cfg 发票云配置信息
     * @param timestamp 时间戳
     * @return PC前端页面共用参数
     */
    private Map<String, String> getInvoicePCPageCommonParams(DynamicObject cfg,  String timestamp) {
        // Reads the current user from the request context, so this must run inside a request.
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        // 获取发票配置参数

        String client_id = cfg.getString("client_id");
        String client_secret = cfg.getString("client_secret");
        String taxRegNum = cfg.getString("taxregnum");

        // PC页面参数
        Map<String,String> urlParams = new HashMap<>(10);
        // Besides these fields, the map gets a sign, the user id as "eid", and a random value from
        // 0 to Integer.MAX_VALUE minus 1.
        urlParams.put("timestamp",timestamp);
        urlParams.put("client_id", client_id);
        urlParams.put("tin", taxRegNum);

        // 签名：客户端信息、税号、用户和时间戳
        String rawSign=client_id+client_secret+ taxRegNum + userId + timestamp;
        // The digest covers client_id, client_secret, tax number, user id and timestamp, so
        // changing any of them changes the sign.
        urlParams.put("sign", MD5.md5crypt(rawSign));

        // 用户标识
        urlParams.put("eid", userId);
        // 随机数
        urlParams.put("random", String.valueOf(rand.nextInt(Integer.MAX_VALUE)));

        return urlParams;
    }

    /**
     * 组装URL参数
     * @param map 参数map
     * @return 以&连接的key=value参数串
     */
    private String transferMapToUrlParam( Map<String, String> map) {
        // A null or empty map yields "", which still leaves a trailing "?" on the caller's URL.
        if ((map == null) || map.isEmpty()) {
            return "";
        }
        // Keys and values are joined as key=value with "&", in HashMap iteration order; for
        // example {a=1, b=2} may give "a=1&b=2".
        return map.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
    }
}
