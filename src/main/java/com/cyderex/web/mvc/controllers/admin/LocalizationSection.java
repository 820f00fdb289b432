/*
 * Admin page section that shows how the database message bundle differs from what BundleHelper
 * expects, and lets an administrator synchronize it. computeContents puts sorted lists of missing
 * and invalid keys, their counts and an update-button flag into the section bean. The
 * "updateBundle" link synchronizes the database data, refreshes the bundle held in the application
 * context, then recomputes the section.
 */
package com.cyderex.web.mvc.controllers.admin;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.BundleHelper;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

class LocalizationSection extends AdminSection {

	protected LocalizationSection(WebNavigationContext context,
			RTXManager rtx) throws WebException, RTXException {
		super("localization", context, rtx);
	}

	
	@Override
	protected void computeContents(AdminFormBean bean,Map<String,Object> sectionBean) {
		try {
			ImmutablePair<List<String>, List<String>> diff = BundleHelper.computeBundleDifferences(rtx);
			List<String> missingKeys = diff.first;
			List<String> invalidKeys = diff.second;
			
			// Both lists are sorted in place, ignoring case, so "Title" and "title" appear next to
			// each other.
			Collections.sort(missingKeys, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(invalidKeys, String.CASE_INSENSITIVE_ORDER);
			
			// The update button is offered only when at least one of the two lists is non-empty.
			sectionBean.put("showUpdateButton", !missingKeys.isEmpty() || !invalidKeys.isEmpty());
			
			sectionBean.put("missingKeys", missingKeys);
			sectionBean.put("missingKeyCount", new Integer(missingKeys.size()));
			sectionBean.put("invalidKeys", invalidKeys);
			sectionBean.put("invalidKeyCount", new Integer(invalidKeys.size()));
		} catch (Exception t) {
			// Entries put before the failure stay in the bean; the exception is stored so the view
			// can show it.
			logError("Unable to compute database bundle data", t);
			sectionBean.put("exception", t);
		}
	}
	
	@Override
	public boolean handleLink(String linkId,HttpServletRequest request,AdminFormBean bean) throws WebException, RTXException {
		if ("updateBundle".equals(linkId)) {
			try {
				BundleHelper.synchronizeDatabaseBundleData(rtx);
				// The refresh runs only after synchronization succeeds, so a failed
				// synchronization leaves the loaded bundle untouched.
				I18NBundle bundle = (I18NBundle) rtx.getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE");
				bundle.refreshBundle();
				computeContents(bean);
				return true;
			} catch (Exception t) {
				// On failure this branch does not return true: the exception is recorded, then
				// control falls through to the superclass handler below.
				handleLinkFailed(request);
				Map<String,Object> sectionBean = getSectionBean(context);
				logError("Unable to update database bundle data", t);
				sectionBean.put("exception", t);
			}
		}
		return super.handleLink(linkId, request, bean);
	}
}
