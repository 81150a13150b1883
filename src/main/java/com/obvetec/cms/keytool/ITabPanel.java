package com.obvetec.cms.keytool;

import com.obvetec.logging.ILogger;
import com.obvetec.util.IStringResource;

/**
 * Base of the tab handlers. The view sets m_szCurrentReader to the reader it has selected (null
 * when none) and calls the handler's card action from its buttons.
 */
public class ITabPanel {
	protected KeyToolView m_view = null;
	protected IStringResource m_resource = null;
	protected ILogger m_log = null;
	public String m_szCurrentReader = null;

	public ITabPanel(KeyToolView view, IStringResource resource, ILogger logger) {
		m_view = view;
		m_resource = resource;
		m_log = logger;
	}

	public void OnPerformCardAction() {
	}

	public String OnPerformCardActionUnblockPin(String action, String newPin, String confirmPin, int roleIndex) {
		return "";
	}
}
