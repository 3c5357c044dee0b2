// Functions called by the HTML of the layout pages (/scheduler/layout) and of the value selector popup.

var formAltered = false;

// Submits the form with the operation op (Save, Refresh, Record..._FFP_...).
function doSubmit(form, op) {
  form.cOp.value = op;
  form.target = '';
  form.submit();
}

// Submits the form into a popup window (printing), then restores the form for the page itself.
function doPopupSubmit(form, op, printType, fileName, preview) {
  window.open('', 'printPopup', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,width=1024,height=768');
  form.cPrintType.value = printType;
  form.cFileName.value = fileName;
  form.cPreview.value = preview;
  form.cOp.value = op;
  form.target = 'printPopup';
  form.submit();
  form.target = '';
  form.cOp.value = '';
}

// Submits the form with cOp=Refresh; refreshingField names the changed field without its qi_/qe_.
function refresh(form, field) {
  var name = (field && field.name) ? field.name : '';
  if (name.indexOf('qi_') == 0 || name.indexOf('qe_') == 0) name = name.substring(3);
  form.refreshingField.value = name;
  doSubmit(form, 'Refresh');
}

function IMpopup(url, name, w, h) {
  var win = window.open(url, name, 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,width=' + w + ',height=' + h);
  if (win) win.focus();
}

function valueChanged() {
  formAltered = true;
}

// onchange of the addendum status select
function doChange() {
  valueChanged();
}

// focus/blur of a section of a time input: selects its text on focus
function setDTFocused(form, field, name, focused) {
  if (focused && field && field.select) field.select();
}

// change of a section of a time input
function setDTAltered(name) {
  valueChanged();
}

// The popup's select: hands ID and display text to the opener's fields and closes the popup.
function selectValue(inputID, id, disp, doRefresh) {
  var doc = window.opener.document;
  var idField = doc.getElementById('qe__FFP_' + inputID);
  idField.value = id;
  doc.getElementById('_FFDP_' + inputID).value = disp;
  window.opener.valueChanged();
  if (doRefresh) window.opener.refresh(doc.saveForm, idField);
  window.close();
}
