/* The container's script for its web apps: each plugin named in config.xml is reached
   through cordova.exec under that name, e.g. appworks.AWCache("getItem", ["key"], ok, fail). */
(function () {
    var plugins = ["File", "FileTransfer", "AWAnonymous", "AWAppManager", "AWAuth", "AWBackButton",
        "AWCache", "AWComponent", "AWFileChooser", "AWFinder", "AWGlobalization", "AWHeaderBar",
        "AWLauncher", "AWMenu", "AWMobileFileSystem", "AWNotificationManager", "AWPage",
        "AWQRCodeReader", "AWRealm", "AWScanner", "AWSecureStorage", "AWShake",
        "AWSharedDocumentProvider"];
    var appworks = window.appworks = {
        exec: function (service, action, args, success, error) {
            cordova.exec(success, error, service, action, args || []);
        }
    };
    plugins.forEach(function (name) {
        appworks[name] = function (action, args, success, error) {
            appworks.exec(name, action, args, success, error);
        };
    });
})();
//# sourceMappingURL=appworks.js.map
