// Bridge to the app: each request carries its own id, and the app answers it later through
// managerResolve with JSON text, {"error": ...} when the operation failed.
(function () {
  const pending = new Map();
  let nextId = 1;

  window.managerResolve = function (id, text) {
    const request = pending.get(id);
    if (!request) return;
    pending.delete(id);
    let answer;
    try {
      answer = JSON.parse(text);
    } catch (error) {
      request.reject(new Error('Некорректный ответ приложения'));
      return;
    }
    if (answer && answer.error) request.reject(new Error(answer.error));
    else request.resolve(answer);
  };

  window.android = function (op, fields) {
    const id = nextId++;
    return new Promise(function (resolve, reject) {
      pending.set(id, { resolve: resolve, reject: reject });
      window.AndroidHost.request(id, JSON.stringify(Object.assign({ op: op }, fields)));
    });
  };

  // Input on the page counts as activity for the app's idle lock.
  for (const type of ['pointerdown', 'keydown']) {
    document.addEventListener(type, function () { window.AndroidHost.interaction(); }, true);
  }
})();
