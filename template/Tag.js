/* Tag library template: librarymanager fills the chunks between each pair of markers. */
var tag = {
  name: "PACKAGE_NAMEVERSION_NAME",
  config: {
/*~DATA*//*~DATA*/
  },
  pre: function () {
/*~PRE*//*~PRE*/
  },
  script: function () {
/*~SCRIPT*//*~SCRIPT*/
  },
  post: function () {
/*~POST*//*~POST*/
  }
};
