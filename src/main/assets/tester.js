/* The page side of the JS bridge for the test menu's pages: logs every reply from the app. */
var callbacks = {}, nextId = 1;
function log(s) { document.getElementById('log').textContent += s + '\n'; }
window.jsntif = {
  callFromNative: function (id, params, success, removeAfter) {
    log(id + (success ? ' ok ' : ' error ') + JSON.stringify(params));
    if (removeAfter) delete callbacks[id];
  }
};
function exec(pluginId, command, params) {
  var id = nextId++;
  callbacks[id] = command;
  jsntifAndroid.callFromJavascript('jsntif://exec?pluginId=' + pluginId + '&command=' + command +
    '&params=' + encodeURIComponent(JSON.stringify(params)) + '&callbackId=' + id);
}
jsntifAndroid.callFromJavascript('jsntif://ready?callbackId=0');
