/*
 * Stand-in for the host platform (kd.bos.*): calls a service of another product. Only the
 * invoice cloud's FpzsService is here (see kd.bos.host.InvoiceCloud); any other service throws.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.host.InvoiceCloud;

public class DispatchServiceHelper {

	@SuppressWarnings("unchecked")
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		if (!"imc".equals(cloudId) || !"rim".equals(appId) || !"FpzsService".equals(serviceName)) {
			throw new KDException("service not available: " + cloudId + "." + appId + "." + serviceName);
		}
		switch (methodName) {
		case "save":
			return InvoiceCloud.save((Map<String, Object>) params[0]);
		case "delete":
			return InvoiceCloud.delete((Map<String, Object>) params[0]);
		case "deleteInvoice":
			return InvoiceCloud.deleteInvoice((List<String>) params[0]);
		default:
			throw new KDException("FpzsService has no method " + methodName);
		}
	}
}
