cordova.define('cordova/plugin_list', function (require, exports, module) {
    // No plugin modules: pages reach the plugins through cordova.exec (appworks.js).
    module.exports = [];
    module.exports.metadata = {};
});
