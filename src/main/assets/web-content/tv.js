// Tells the native shell that this page started, with the revision it was served from.
(function () {
  var revision = Number(document.querySelector('meta[name="ranking-revision"]').content);
  window.prompt('__POKER_RANKING_WEB_CONTENT__',
      JSON.stringify({ action: 'ready', revision: revision }));
})();
