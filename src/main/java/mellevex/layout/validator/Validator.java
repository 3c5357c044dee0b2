/*
 * Provides the base class for layout validators, plus the code that picks, loads and runs one.
 * doValidation picks the validator for the session: the acting user's setting first, then the
 * system setting, then a default class. It loads the class by name from validator directories with
 * a new URLClassLoader and binds it to the data source and layout root through init.
 * startValidation clears the messages, lets the subclass mark mandatory fields in preValidate, has
 * the layout root check them, and then runs validate. The resulting errors and warnings decide
 * which subclass hook handles the outcome.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Validator {
	/**
	 * These are the status strings returned by getMandStatus and passed to ignore() to say whether
	 * errors or warnings were skipped.
	 */
	public static final String MANDATORYERR = "error", MANDATORYWARN = "warning", MANDATORYNONE = "none";

	/**
	 * Appends the package path, so a class mellevex.layout.validator.X placed here is found by a
	 * class loader rooted at the base validator directory. It also creates the directory as a side
	 * effect.
	 */
	public static final String getValidatorDir(String layoutType) {
		String dir = getBaseValidatorDir(layoutType) + "/mellevex/layout/validator";
		new File(dir).mkdirs();
		return dir;
	}

	public static final String getBaseValidatorDir(String layoutType) {
		return LayoutCache.getXmlDir(LayoutPart.getShortLayoutType(layoutType)) + "/validators";
	}

	/**
	 * Normalises the name to a source file, for example "Foo.class" becomes "Foo.java" and "Foo"
	 * also becomes "Foo.java".
	 */
	public static final String getValidatorSourceFileName(String layoutType, String validatorName) {
		if (validatorName.endsWith(".class")) {
			validatorName = validatorName.substring(0, validatorName.length() - 6);
		}
		if (!validatorName.endsWith(".java")) {
			validatorName = validatorName + ".java";
		}
		return getValidatorDir(layoutType) + "/" + validatorName;

	}

	/**
	 * Mirrors the source-name method, so "Foo.java" and "Foo" both become "Foo.class".
	 */
	public static final String getValidatorClassFileName(String layoutType, String validatorName) {
		if (validatorName.endsWith(".java")) {
			validatorName = validatorName.substring(0, validatorName.length() - 5);
		}
		if (!validatorName.endsWith(".class")) {
			validatorName = validatorName + ".class";
		}
		return getValidatorDir(layoutType) + "/" + validatorName;
	}

	/**
	 * Gets new instance of validator; class name is mellevex.layout.validator.{validatorName}
	 * @param source datasource
	 * @param validatorName name - must not contain package name - must be the same as java file name without .java
	 * @return instance of validator
	 */
	public static Validator getValidator(LayoutDataSource source, String validatorName, LayoutRoot root) {
		Validator retVal = null;
		// The name is resolved inside this fixed package, so it must be a bare class name without
		// its own package prefix.
		String className = "mellevex.layout.validator." + validatorName;
		try {
			File f = new File(getBaseValidatorDir(root.getLayoutType()));
			File f2 = new File(IMEnv.getEnv("VAR") + "/Validators");

			// The loader searches the layout's validator directory first and then the shared
			// VAR/Validators directory.
			URLClassLoader classLoader = new URLClassLoader(new URL[] { f.toURL(), f2.toURL() });
			// The class needs an accessible no-argument constructor. Each checked failure is
			// rethrown as a RuntimeException, which the session-based getValidator catches so it
			// can try the next candidate.
			retVal = (Validator)(classLoader.loadClass(className)).newInstance();
			retVal.init(source, root);
			return retVal;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Validator class " + className + " not found.");
		} catch (InstantiationException e) {
			throw new RuntimeException("Validator class " + className + " could not be instantiated.");
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Validator class " + className + " or it's constructor is not visible.");
		} catch (MalformedURLException e) {
			throw new RuntimeException("URLClassLoader constructor failure: " + Helper.throwable2String(e));
		}
	}

	public static final String getDotlessLayoutType(String layoutType) {
		return Helper.replace(layoutType, ".", "");
	}

	public static String getDefaultValidatorFileName(String layoutType, boolean isSource) {
		// For example, layout type "x.y" with isSource false gives
		// VAR/Validators/mellevex/layout/validator/DefaultxyValidator.class.
		return IMEnv.getEnv("VAR") + "/Validators/mellevex/layout/validator/Default" + getDotlessLayoutType(layoutType) + "Validator." + ((isSource) ? "java" : "class");
	}

	public static void setUserValidatorName(String layoutType, String sessionID, String validatorName) {
		// The settings key is "validator" for the "report" layout type and "<dotless
		// type>_validator" otherwise, so "a.b" uses "ab_validator". The set, clear and get methods
		// build the key the same way, so they address one entry.
		String varName = "validator";
		if (!"report".equals(layoutType)) varName = getDotlessLayoutType(layoutType) + "_" + varName;
		IMProperties.setValueInFile(IMEnv.getEnv("USERS_DATA") + "/" + sessionID + "/settings.cfg", varName, validatorName);
	}
	public static void clearUserValidatorName(String layoutType, String sessionID) {
		String varName = "validator";
		if (!"report".equals(layoutType)) varName = getDotlessLayoutType(layoutType) + "_" + varName;
		IMProperties.removeValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + sessionID + "/settings.cfg", varName);
	}
	public static String getUserValidatorName(String layoutType, String sessionID) {
		String varName = "validator";
		if (!"report".equals(layoutType)) varName = getDotlessLayoutType(layoutType) + "_" + varName;
		return IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + sessionID + "/settings.cfg", varName);
	}

	public static Validator getValidator(IMSession session, LayoutDataSource source, LayoutRoot root) {
		String registrationId = session.regID;
		// An acting user named in the request replaces the session's own id only when that id
		// names a direct subdirectory of the user data directory.
		if(session.request != null)
		{
			String sCurrentUserRegId=session.request.getParameter("cActingUser");
			if( sCurrentUserRegId != null && sCurrentUserRegId.length()>0 && isUserDataDir(sCurrentUserRegId) )
				registrationId = sCurrentUserRegId;
		}
		// Candidates are tried in order: the user's choice, then the "@system" choice, then the
		// default. A named validator that fails to load is logged and skipped instead of failing
		// the request.
		String vldName = getUserValidatorName(root.getFullLayoutType(), registrationId);
		if (vldName.length() > 0) {
			try {
				return getValidator(source, vldName, root);
			} catch (RuntimeException e) {
				Helper.DEBUG("Validator.getValidator", e.getMessage());
			} // end catch
		}
		vldName = getUserValidatorName(root.getFullLayoutType(), "@system");
		if (vldName.length() > 0) {
			try {
				return getValidator(source, vldName, root);
			} catch (RuntimeException e) {
				Helper.DEBUG("Validator.getValidator", e.getMessage());
			} // end catch
		}
		// Load failures of the default validator are not caught here, so they reach the caller.
		return getDefaultValidator(source, root);
	}

	private static boolean isUserDataDir(String regId) {
		try {
			String base = IMEnv.getEnv("USERS_DATA");
			// Normalising resolves "." and ".." segments, so ids such as "../other" or "a/b" do
			// not produce a path whose parent is the base directory, and they are rejected.
			Path dir = new File(base + "/" + regId).toPath().toAbsolutePath().normalize();
			Path baseDir = new File(base + "/").toPath().toAbsolutePath().normalize();
			return baseDir.equals(dir.getParent());
		} catch (InvalidPathException e) {
			return false;
		}
	}

	public static Validator getDefaultValidator(LayoutDataSource source, LayoutRoot root) {
		Validator retVal = null;
		// The layout-specific default is used only when its compiled class file exists under
		// VAR/Validators. Otherwise the generic DefaultValidator is loaded from the same
		// directory.
		String className = "mellevex.layout.validator.Default" + getDotlessLayoutType(root.getLayoutType()) + "Validator";
		File dvf = new File(getDefaultValidatorFileName(root.getLayoutType(), false));
		if (!dvf.exists()) {
			className = "mellevex.layout.validator.DefaultValidator";
		}

		try {
			File f = new File(IMEnv.getEnv("VAR") + "/Validators");
			URLClassLoader classLoader = new URLClassLoader(new URL[] { f.toURL() });
			retVal = (Validator)(classLoader.loadClass(className)).newInstance();
			retVal.init(source, root);
			return retVal;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Validator class " + className + " not found.");
		} catch (InstantiationException e) {
			throw new RuntimeException("Validator class " + className + " could not be instantiated.");
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Validator class " + className + " or it's constructor is not visible.");
		} catch (MalformedURLException e) {
			throw new RuntimeException("URLClassLoader constructor failure: " + Helper.throwable2String(e));
		}
	}

	/*
	 * return value: true - ok, false - there are errors or warnings
	 */
	public static boolean doValidation(IMSession session, String layoutType, LayoutDataSource source, String actionUrl, String actionBar) throws Exception {
		Helper.DEBUG("Validator.doValidation", "datasource: " + source);
		LayoutRoot root = LayoutCache.getSystemLayout(session, layoutType);

		// A value of "true" means the user chose to go on despite warnings.
		String ignoreWarns = session.imRequest.getVal("cIgnoreWarns", "");
		String displayType = session.imRequest.getVal("cDisplayType", "");
		boolean retVal = true;
		Validator vld = getValidator(session, source, root);
		Helper.DEBUG("Validator.doValidation(2)", "datasource: " + vld.getDataSource());
		vld.startValidation();
		// Errors take precedence: warnings are looked at only when there are no errors, and
		// noWarnings runs only when both lists are empty.
		if (vld.m_errors.size() > 0) {
			vld.doErrors(session, source, vld.m_errors, actionUrl);
			// For these display types ignore() is also called, but the result still stays false.
			if ("Nothing".equals(displayType) || "TextOnly".equals(displayType)) {
				// ignore errors
				vld.ignore(session, source, vld.m_errors, layoutType, MANDATORYERR);
			}
			retVal = false;
		} else if (vld.m_warnings.size() > 0) {
			if ("true".equals(ignoreWarns)) {
				vld.ignore(session, source, vld.m_warnings, layoutType, MANDATORYWARN);
				// Ignored warnings count as a pass, so the method returns true without calling
				// doWarnings.
				return true;
			}
			vld.doWarnings(session, source, vld.m_warnings, actionUrl, actionBar);
			retVal = false;
		} else {
			vld.noWarnings(session, source, layoutType);
		}
		return retVal;
	}

	/**
	 * These lists are filled by the mandatory-field messages and by subclasses during validate(),
	 * and both are cleared at the start of each startValidation.
	 */
	protected MessageList m_errors = new MessageList();
	protected MessageList m_warnings = new MessageList();

	private Set<FieldPointer> m_mandErrFields = new HashSet(); // mandatory fields reported as errors
	private Set<FieldPointer> m_mandWarnFields = new HashSet(); // mandatory fields reported as warnings
	private Set<FieldPointer> m_mandDepFields = new HashSet(); // all mandatory depends on fields

	private LayoutDataSource m_dataSource;
	private LayoutRoot m_layoutRoot;

	/**
	 * Both loaders call this right after creating the instance. It also registers this validator
	 * on the layout root.
	 */
	public void init(LayoutDataSource dataSource, LayoutRoot layoutRoot) {
		m_dataSource = dataSource;
		m_layoutRoot = layoutRoot;
		layoutRoot.setValidator(this);
	}

	protected IMSession getSession() {
		return m_dataSource.getSession();
	}

	/** runs all validation - first pre-validation, then mandatory fields, then validate()*/
	public final void startValidation() {
		// Only the message lists are cleared here. The mandatory sets are rebuilt inside
		// doPreValidation, so each run reflects only what preValidate marks this time.
		m_errors.clear();
		m_warnings.clear();
		doPreValidation();

		// This must come after doPreValidation, because checkMand and getMandStatus answer from
		// the sets that preValidate fills.
		validateMandatoryFields();
		validate();
	}

	/**
	 * A field placed in both sets by setMandatory gets both an error and a warning.
	 */
	public final void checkMand(FieldPointer fieldPointer, String fieldDisplayName) {
		if (m_mandErrFields.contains(fieldPointer)) {
			addMandatoryError(fieldDisplayName);
		}
		if (m_mandWarnFields.contains(fieldPointer)) {
			addMandatoryWarning(fieldDisplayName);
		}
	}

	/**
	 * Error status wins when a field is in both sets.
	 */
	public String getMandStatus(FieldPointer fieldPointer) {
		if (m_mandErrFields.contains(fieldPointer)) return MANDATORYERR;
		if (m_mandWarnFields.contains(fieldPointer)) return MANDATORYWARN;
		return MANDATORYNONE;
	}

	/** marks field as mandatory, reported as error or as warning */
	protected void setMandatory(FieldPointer fieldPointer, boolean isError) {

		if (isError) {
			m_mandErrFields.add(fieldPointer);
		} else {
			m_mandWarnFields.add(fieldPointer);
		}
	}

	/** set while preValidate() runs */
	private boolean isPreValidating = false;

	/**
	 * Synchronized, so two threads cannot interleave clearing and refilling the mandatory sets on
	 * one instance. The flag is reset in finally even when preValidate throws.
	 */
	public final synchronized void doPreValidation() {
		isPreValidating = true;
		m_mandErrFields.clear();
		m_mandWarnFields.clear();
		m_mandDepFields.clear();
		try {
			preValidate();
		} finally {
			isPreValidating = false;
		}
	}

	/** returns refresh type of the request, "user" by default */
	protected String getRefreshType() {
		return m_dataSource.getSession().imRequest.getVal("refreshType", "user");
	}

	protected FieldInstancePointer getRefreshField() {
		// Decodes the form input name sent as the refreshingField request value into a field
		// instance pointer.
		return DBLayoutDataSource.decomposeFormInputName(m_dataSource.getSession().imRequest.getVal("refreshingField"));
	}

	/** returns list of records that has been chosen in order to refresh form (can be empty)*/
	protected List<RecordPointer> getRefreshRecords() {
		// Each value of the multi-valued refreshingRecs parameter becomes one RecordPointer, and a
		// null array gives an empty list.
		String[] recPointers = m_dataSource.getSession().imRequest.getVals("refreshingRecs");
		List<RecordPointer> ret = new ArrayList();
		if (recPointers != null) {
			for (int i = 0; i < recPointers.length; i++) {
				ret.add(new RecordPointer(recPointers[i]));
			}
		}
		return ret;		
	}

	protected RecordPointer getRefreshParent() {
		String recPointer = m_dataSource.getSession().imRequest.getVal("refreshingRecParent");
		// Returns null when the request yields no refreshingRecParent value.
		if (recPointer != null) {
			return new RecordPointer(recPointer);
		} else {
			return null;
		}
	}

	protected abstract void preValidate();

	protected abstract void doErrors(IMSession session, LayoutDataSource source, MessageList errMessages, String actionUrl);

	protected abstract void doWarnings(IMSession session, LayoutDataSource source, MessageList warnMessages, String actionUrl, String actionBar);

	/** called when warnings are ignored, or errors are not displayed ("Nothing" and "TextOnly" display types)*/
	protected abstract void ignore(IMSession session, LayoutDataSource source, MessageList warnMessages, String layoutType, String mandatory);

	/** is called when validation passes successfully - without errors or warnings*/
	protected abstract void noWarnings(IMSession session, LayoutDataSource source, String layoutType);

	protected abstract void validate();

	protected void validateMandatoryFields() {
		m_layoutRoot.checkMandatory(this);
	}

	public LayoutDataSource getDataSource() {
		return m_dataSource;
	}

	public void addMandatoryWarning(String fieldDisplayName) {
		// Each mandatory message uses three list entries: a separator line, the text, and another
		// separator.
		m_warnings.add("------------------------------------------");
		m_warnings.add("The field \"" + fieldDisplayName + "\" should not be empty.");
		m_warnings.add("------------------------------------------");
	}

	public void addMandatoryError(String fieldDisplayName) {
		m_errors.add("------------------------------------------");
		m_errors.add("The field \"" + fieldDisplayName + "\" must not be empty.");
		m_errors.add("------------------------------------------");
	}
	
	public abstract String getValue(String fieldId);
	
	public String getFullLayoutType() {
		return m_layoutRoot.getFullLayoutType();
	}

} //end of Validator
