// Page logic of the unified interface. Every action is a request to the app through android().
const $ = (id) => document.getElementById(id);
let profiles = [];
let checkedFingerprint = '';

function show(text) {
  $('message').textContent = text;
}

// Binds a button to an action and shows its failure on the page instead of losing it.
function on(id, action) {
  $(id).addEventListener('click', async function () {
    show('');
    try {
      await action();
    } catch (error) {
      show(error.message);
    }
  });
}

function selected() {
  return profiles.find((profile) => profile.id === $('profile-id').value);
}

function renderProfiles(list) {
  profiles = list;
  const box = $('profiles');
  box.textContent = '';
  if (!profiles.length) box.textContent = 'Профилей пока нет';
  for (const profile of profiles) {
    const row = document.createElement('div');
    row.className = 'row';
    const title = document.createElement('span');
    title.textContent = profile.name + ' — ' + profile.user + '@' + profile.host + ':' + profile.port;
    const choose = document.createElement('button');
    choose.textContent = 'Выбрать';
    choose.addEventListener('click', () => selectProfile(profile.id));
    const remove = document.createElement('button');
    remove.textContent = 'Удалить';
    remove.className = 'danger';
    remove.addEventListener('click', async () => {
      if (!confirm('Удалить профиль «' + profile.name + '»?')) return;
      try {
        renderProfiles((await android('profileDelete', { confirm: true, id: profile.id })).profiles);
        if (!selected()) selectProfile('');
      } catch (error) {
        show(error.message);
      }
    });
    row.append(title, choose, remove);
    box.append(row);
  }
}

function selectProfile(id) {
  const profile = profiles.find((item) => item.id === id);
  $('profile-id').value = profile ? profile.id : '';
  $('profile-name').value = profile ? profile.name : '';
  $('profile-host').value = profile ? profile.host : '';
  $('profile-port').value = profile ? profile.port : 22;
  $('profile-user').value = profile ? profile.user : 'root';
  $('saved-login').hidden = $('forget-login').hidden = !(profile && profile.nativeSaved);
  $('key-box').hidden = true;
  checkedFingerprint = '';
}

async function loadProfiles() {
  renderProfiles((await android('profileList')).profiles);
}

// A probe always comes before connect: the app pins the key it returns for the next connect.
async function checkKey() {
  const result = await android('fingerprint', {
    host: $('profile-host').value.trim(),
    port: Number($('profile-port').value),
  });
  checkedFingerprint = result.fingerprint;
  const known = selected() ? selected().fingerprint : '';
  $('key-fingerprint').textContent = checkedFingerprint;
  $('key-known').textContent = !known ? 'Сервер проверяется впервые.'
    : known === checkedFingerprint ? 'Совпадает с сохранённым отпечатком.'
      : 'Внимание: ключ сервера изменился!';
  $('key-confirm').checked = false;
  $('key-box').hidden = false;
}

async function connect() {
  if (!checkedFingerprint || !$('key-confirm').checked) {
    throw new Error('Проверьте SSH-ключ сервера и подтвердите отпечаток');
  }
  const result = await android('connect', {
    fingerprint: checkedFingerprint,
    profileId: $('profile-id').value,
    user: $('profile-user').value.trim(),
    password: $('ssh-password').value,
    key: $('ssh-key').value,
    passphrase: $('ssh-passphrase').value,
    panelUser: $('panel-user').value.trim(),
    panelPass: $('panel-pass').value,
    panelToken: $('panel-token').value.trim(),
    otp: $('panel-otp').value.trim(),
  });
  $('panel-otp').value = '';
  showServer(result);
  await loadProfiles();
}

// The worker answers connect with what it found on the server: the panel, the agent and whether
// the panel login worked.
function showServer(result) {
  const lines = [];
  if (result.panel) {
    lines.push('Панель 3x-UI: порт ' + result.panel.port + ', путь ' + result.panel.path);
    lines.push(result.mode === '3x-UI' ? 'Вход в панель выполнен' : 'Вход в панель не выполнен');
  } else {
    lines.push('Панель 3x-UI не найдена');
  }
  if (result.panelError) lines.push(result.panelError);
  lines.push(result.agent ? 'Служба управления установлена' : 'Служба управления не установлена');
  $('server-info').textContent = lines.join('. ');
  $('server').hidden = false;
}

function panelFields() {
  return {
    profileId: $('profile-id').value,
    panelUser: $('panel-user').value.trim(),
    panelPass: $('panel-pass').value,
    panelToken: $('panel-token').value.trim(),
    otp: $('panel-otp').value.trim(),
  };
}

// The app's saveFile takes base64 bytes, so the text is encoded as UTF-8 first.
function base64(text) {
  let binary = '';
  for (const byte of new TextEncoder().encode(text)) binary += String.fromCharCode(byte);
  return btoa(binary);
}

function drawQr(rows) {
  const canvas = $('qr-canvas');
  canvas.width = canvas.height = rows.length;
  const context = canvas.getContext('2d');
  context.fillStyle = '#fff';
  context.fillRect(0, 0, rows.length, rows.length);
  context.fillStyle = '#000';
  rows.forEach((row, y) => row.forEach((dark, x) => { if (dark) context.fillRect(x, y, 1, 1); }));
  canvas.hidden = false;
}

on('profile-save', async () => {
  const result = await android('profileSave', {
    profile: {
      id: $('profile-id').value,
      name: $('profile-name').value,
      host: $('profile-host').value,
      port: Number($('profile-port').value),
      user: $('profile-user').value,
    },
  });
  renderProfiles(result.profiles);
  selectProfile(result.selectedId);
  show('Профиль сохранён');
});
on('profile-new', async () => selectProfile(''));
on('check-key', checkKey);
on('connect', connect);
on('saved-login', async () => {
  const saved = (await android('nativeSavedLogin', { id: $('profile-id').value })).data;
  if (!saved) throw new Error('Сохранённого входа нет');
  const login = saved.credentials;
  $('profile-user').value = login.user;
  $('ssh-password').value = login.password;
  $('ssh-key').value = login.key;
  $('ssh-passphrase').value = login.passphrase;
  $('panel-user').value = login.panelUser;
  $('panel-pass').value = login.panelPass;
  $('panel-token').value = login.panelToken;
  await checkKey();
  // A key that matches the one saved with the login needs no second confirmation.
  if (checkedFingerprint !== login.fingerprint) throw new Error('Ключ сервера изменился. Сверьте отпечаток.');
  $('key-confirm').checked = true;
  await connect();
});
on('forget-login', async () => {
  await android('forgetNativeLogin', { id: $('profile-id').value });
  await loadProfiles();
  selectProfile($('profile-id').value);
  show('Сохранённый вход удалён');
});
on('remember', async () => {
  sessionStorage.setItem('resumeId', (await android('rememberSession')).resumeId);
  await loadProfiles();
  selectProfile($('profile-id').value);
  show('Вход запомнен');
});
on('disconnect', async () => {
  await android('disconnect');
  $('server').hidden = true;
  // The app drops its pinned key after each connect, so the next connect needs a new check.
  $('key-box').hidden = true;
  checkedFingerprint = '';
});
on('panel-connect', async () => {
  const result = await android('panelConnect', panelFields());
  $('panel-otp').value = '';
  show(result.mode === '3x-UI' ? 'Вход в панель выполнен' : 'Панель не ответила');
});
on('panel-reset', async () => {
  if (!confirm('Сменить логин и пароль панели?')) return;
  const result = await android('panelResetPassword', {
    profileId: $('profile-id').value,
    username: $('reset-user').value.trim(),
    password: $('reset-pass').value,
  });
  if (result.data.reset) show('Логин и пароль панели изменены');
});
on('panel-remove', async () => {
  if (!confirm('Удалить панель 3x-UI с сервера вместе с её базой?')) return;
  const result = await android('panelRemove', { profileId: $('profile-id').value, confirm: true });
  if (result.data.removed) show('Панель удалена');
});
on('qr', async () => drawQr((await android('qr', { value: $('text').value })).data));
on('copy', async () => {
  await android('clipboard', { text: $('text').value });
  show('Скопировано');
});
on('save', async () => android('saveFile', { bytes: base64($('text').value), name: 'server-manager.txt' }));
on('lock-save', async () => {
  if (!confirm('Изменить защиту приложения?')) return;
  await android('androidSecurity', {
    confirm: true,
    enabled: $('lock-enabled').checked,
    delay: Number($('lock-delay').value),
  });
  show('Защита сохранена');
});
on('device-key', async () => {
  $('device-key-value').textContent = (await android('deviceKey')).key;
});
on('native', async () => android('nativeTools'));
on('logout', async () => {
  if (!confirm('Выйти и забыть сохранённые входы?')) return;
  await android('logout');
  sessionStorage.removeItem('resumeId');
  $('server').hidden = true;
  await loadProfiles();
  selectProfile('');
});

(async function start() {
  try {
    const session = await android('login', { resumeId: sessionStorage.getItem('resumeId') || '' });
    await loadProfiles();
    selectProfile(session.lastServerId);
    if (session.resumed) {
      $('server-info').textContent = 'Сеанс восстановлен';
      $('server').hidden = false;
    }
    const settings = (await android('androidSettings')).data;
    $('lock-enabled').checked = settings.lockEnabled;
    $('lock-delay').value = String(settings.delay);
  } catch (error) {
    show(error.message);
  }
  // Keeps the app's session alive while the page is open.
  setInterval(() => android('keepalive').catch(() => {}), 60000);
})();
