// MIVO Tube pages. The page name comes from the URL fragment (#page or #page/dialog). Native code
// pushes the whole state with window.Mivo.update(state); every control sends its action by
// navigating to mivo-ui://action?data={"action": name, "args": {...}}.
(function () {
  'use strict';
  var route = location.hash.replace(/^#/, '').split('/');
  var page = route[0];
  var dialog = route[1] === 'dialog';
  var state = {};
  var overlay = null;
  var app = document.getElementById('app');
  if (dialog) document.body.classList.add('dialog');

  function send(action, args) {
    location.href = 'mivo-ui://action?data=' + encodeURIComponent(JSON.stringify({ action: action, args: args || {} }));
  }

  function t(ru, az, en) {
    return state.lang === 'az' ? az : state.lang === 'en' ? en : ru;
  }

  function el(tag, props, children) {
    var node = document.createElement(tag);
    Object.keys(props || {}).forEach(function (key) {
      if (key === 'onclick') node.addEventListener('click', props[key]);
      else if (key === 'text') node.textContent = props[key];
      else node.setAttribute(key, props[key]);
    });
    (children || []).forEach(function (child) { if (child) node.appendChild(child); });
    return node;
  }

  function button(label, action, args, secondary, disabled) {
    var node = el('button', { text: label, onclick: function () { send(action, args); } });
    if (secondary) node.className = 'secondary';
    if (disabled) node.disabled = true;
    return node;
  }

  function text(value, cls) { return el('p', { text: value, 'class': cls || '' }); }

  function bar(fraction) {
    var fill = el('div');
    fill.style.width = Math.max(0, Math.min(100, fraction * 100)) + '%';
    return el('div', { 'class': 'bar' }, [fill]);
  }

  function header(title, back) {
    return el('header', {}, [
      el('img', { src: 'logo.png', alt: '' }),
      el('h1', { text: title }),
      back ? button(t('Назад', 'Geri', 'Back'), 'back', {}, true) : null,
      button('✕', 'close', {}, true)
    ]);
  }

  function languages() {
    return el('div', { 'class': 'row langs' }, ['az', 'ru', 'en'].map(function (code) {
      var node = button(code.toUpperCase(), 'language', { lang: code }, true);
      if (state.lang === code) node.className = 'on';
      return node;
    }));
  }

  function clock(ms) {
    var total = Math.max(0, Math.round(ms / 1000));
    var h = Math.floor(total / 3600), m = Math.floor(total / 60) % 60, s = total % 60;
    return (h ? h + ':' + String(m).padStart(2, '0') : m) + ':' + String(s).padStart(2, '0');
  }

  function field(id, placeholder) {
    return el('input', { type: 'text', id: id, placeholder: placeholder || '' });
  }

  function value(id) {
    var node = document.getElementById(id);
    return node ? node.value : '';
  }

  var pages = {};

  pages.prepare = function () {
    var p = state.preparation || {};
    var nodes = [header(p.stage || t('Подготовка плеера', 'Pleyer hazırlanır', 'Preparing the player'), false)];
    if (p.oneTap) nodes.push(languages());
    nodes.push(bar(p.progress || 0));
    nodes.push(text(Math.round((p.progress || 0) * 100) + '%'));
    if (p.installing) nodes.push(text(t('Устанавливаем…', 'Quraşdırılır…', 'Installing…')));
    if (p.succeeded === true && !p.installing) nodes.push(text(t('Готово', 'Hazırdır', 'Done'), 'message'));
    if (p.error) nodes.push(text(p.error, 'error'));
    if (p.confirmLeave) {
      nodes.push(text(t('Прервать подготовку?', 'Hazırlıq dayandırılsın?', 'Stop the preparation?')));
      nodes.push(el('div', { 'class': 'row' }, [
        button(t('Прервать', 'Dayandır', 'Stop'), 'prepare.stop'),
        button(t('Продолжить', 'Davam et', 'Continue'), 'prepare.continue', {}, true)
      ]));
    } else {
      var row = [];
      if (p.succeeded === false || p.error) row.push(button(t('Повторить', 'Yenidən cəhd et', 'Retry'), 'prepare.retry'));
      if (p.succeeded === true && !p.installing) row.push(button(t('Установить', 'Quraşdır', 'Install'), 'prepare.install'));
      if (p.log) row.push(button(t('Сохранить журнал', 'Jurnalı saxla', 'Save log'), 'prepare.save', {}, true));
      if (p.succeeded == null && !p.installing) row.push(button(t('Выйти', 'Çıx', 'Leave'), 'prepare.leave', {}, true));
      nodes.push(el('div', { 'class': 'row' }, row));
    }
    if (p.log) nodes.push(el('pre', { text: p.log }));
    return nodes;
  };

  function navigation() {
    return el('div', { 'class': 'row' }, [
      button(t('Скачать', 'Yüklə', 'Download'), 'native.open', { page: 'download' }, true),
      button(t('История', 'Tarixçə', 'History'), 'native.open', { page: 'history' }, true),
      button(t('Офлайн', 'Oflayn', 'Offline'), 'native.open', { page: 'offline' }, true),
      button('PRO', 'native.open', { page: 'pro' }, true),
      button(t('Плеер', 'Pleyer', 'Player'), 'video.open', {}, true)
    ]);
  }

  function jobs() {
    return (state.jobs || []).map(function (job) {
      var running = ['ENQUEUED', 'RUNNING', 'BLOCKED'].indexOf(job.state) >= 0;
      var detail = job.state + ' · ' + (job.phase || '') + (job.eta >= 0 ? ' · ' + clock(job.eta * 1000) : '');
      return el('div', { 'class': 'item' }, [
        el('div', { 'class': 'grow' }, [
          el('div', { text: job.title || t('Загрузка', 'Yükləmə', 'Download') }),
          bar((job.progress || 0) / 100), text(detail), job.error ? text(job.error, 'error') : null
        ]),
        running ? button(t('Отмена', 'Ləğv et', 'Cancel'), 'download.cancel', { id: job.id }, true) : null
      ]);
    });
  }

  function files() {
    return (state.files || []).map(function (file) {
      return el('div', { 'class': 'item' }, [
        el('div', { 'class': 'grow', text: file.title }),
        button(t('Открыть', 'Aç', 'Open'), 'file.open', { id: file.id }, true)
      ]);
    });
  }

  pages.download = function () {
    var nodes = [header(t('Скачать', 'Yüklə', 'Download'), true), navigation()];
    nodes.push(field('link', t('Ссылка YouTube', 'YouTube linki', 'YouTube link')));
    nodes.push(el('button', { text: t('Проверить', 'Yoxla', 'Check'), onclick: function () { send('download.inspect', { url: value('link') }); } }));
    if (state.loading) nodes.push(text(t('Загружаем сведения…', 'Məlumat yüklənir…', 'Loading details…')));
    if (state.error) nodes.push(text(state.error, 'error'));
    var media = state.media;
    if (media) {
      var quality = el('select', { id: 'quality' }, (media.qualities || []).map(function (q) { return el('option', { value: q, text: q + 'p' }); }));
      var audio = el('input', { type: 'checkbox', id: 'audio' });
      var clip = el('input', { type: 'checkbox', id: 'clip' });
      nodes.push(el('h2', { text: media.title }), text(clock(media.duration * 1000)));
      nodes.push(el('div', { 'class': 'row' }, [quality, el('label', { text: 'MP3' }, [audio]), el('label', { text: t('Фрагмент', 'Fraqment', 'Clip') }, [clip])]));
      nodes.push(el('div', { 'class': 'row' }, [field('start', '0:00'), field('end', '1:00')]));
      nodes.push(el('button', { text: t('Скачать', 'Yüklə', 'Download'), onclick: function () {
        send('download.start', { audio: audio.checked, clip: clip.checked, quality: Number(quality.value || 0), start: value('start'), end: value('end') });
      } }));
    }
    return nodes.concat(jobs());
  };

  pages.history = function () {
    var nodes = [header(t('История', 'Tarixçə', 'History'), true), navigation()];
    if (state.error) nodes.push(text(state.error, 'error'));
    nodes = nodes.concat(jobs());
    var list = files();
    return nodes.concat(list.length ? list : [text(t('Пока нет файлов', 'Hələ fayl yoxdur', 'No files yet'))]);
  };

  function folderName(folder) {
    return folder.name || t('Без папки', 'Qovluqsuz', 'Unsorted');
  }

  pages.offline = function () {
    var nodes = [header(t('Офлайн', 'Oflayn', 'Offline'), true)];
    if (state.libraryError) nodes.push(text(t('Не удалось обновить библиотеку', 'Kitabxana yenilənmədi', 'Could not update the library'), 'error'));
    var playback = state.playback || {};
    if (playback.present) {
      if (!playback.audio) nodes.push(el('div', { 'class': 'video', id: 'video' }));
      var seek = el('input', { type: 'range', min: 0, max: playback.duration || 0, value: playback.position || 0 });
      seek.addEventListener('change', function () { send('offline.seek', { position: Number(seek.value) }); });
      nodes.push(el('h2', { text: playback.title }), seek, text(clock(playback.position) + ' / ' + clock(playback.duration)));
      nodes.push(el('div', { 'class': 'row' }, [
        button('«', 'offline.previous', {}, true),
        button(playback.playing ? '||' : '▶', 'offline.toggle'),
        button('»', 'offline.next', {}, true)
      ]));
      if (playback.error) nodes.push(text(playback.error, 'error'));
    }
    if (state.folder == null) {
      (state.folders || []).forEach(function (folder) {
        nodes.push(el('div', { 'class': 'item' }, [
          el('div', { 'class': 'grow', text: folderName(folder) + ' (' + folder.count + ')' }),
          button(t('Открыть', 'Aç', 'Open'), 'folder.open', { id: folder.id }, true)
        ]));
      });
      nodes.push(field('newFolder', t('Новая папка', 'Yeni qovluq', 'New folder')));
      var create = el('button', { text: t('Создать', 'Yarat', 'Create'), onclick: function () { send('folder.create', { name: value('newFolder') }); } });
      create.disabled = !!state.busy;
      nodes.push(create);
      return nodes;
    }
    nodes.push(button(t('Все папки', 'Bütün qovluqlar', 'All folders'), 'folder.home', {}, true));
    (state.files || []).forEach(function (file) {
      var row = el('div', { 'class': 'item' }, [
        el('div', { 'class': 'grow', text: file.title }),
        button('▶', 'offline.play', { id: file.id }),
        el('button', { text: t('Переместить', 'Köçür', 'Move'), 'class': 'secondary', onclick: function () { overlay = file.id; render(); } }),
        button(t('Удалить', 'Sil', 'Delete'), 'file.delete', { id: file.id }, true)
      ]);
      nodes.push(row);
      if (overlay === file.id) {
        nodes.push(el('div', { 'class': 'row' }, (state.folders || []).filter(function (folder) { return folder.id !== file.folder; }).map(function (folder) {
          return el('button', { text: folderName(folder), 'class': 'secondary', onclick: function () { overlay = null; send('file.move', { id: file.id, folder: folder.id }); } });
        })));
      }
    });
    if (state.pages > 1) {
      nodes.push(el('div', { 'class': 'row' }, [
        button('‹', 'folder.page', { page: Math.max(0, state.page - 1) }, true, state.page <= 0),
        el('span', { text: (state.page + 1) + ' / ' + state.pages }),
        button('›', 'folder.page', { page: state.page + 1 }, true, state.page + 1 >= state.pages)
      ]));
    }
    return nodes;
  };

  pages.pro = function () {
    var access = state.access || {};
    var nodes = [header('MIVO PRO', true)];
    var status = access.signedIn
      ? t('Статус: ', 'Status: ', 'Status: ') + access.status + (access.remaining > 0 ? ' · ' + clock(access.remaining) : '')
      : t('Вы не вошли в аккаунт', 'Hesaba daxil olmamısınız', 'You are not signed in');
    nodes.push(text(status));
    if (access.profile && access.profile.email) nodes.push(text(access.profile.email));
    var row = [];
    if (state.authReturn) row.push(button(t('К аккаунту', 'Hesaba', 'Back to account'), 'auth.return.account'));
    if (!access.signedIn) row.push(button(t('Войти', 'Daxil ol', 'Sign in'), 'access.login', {}, false, state.busy));
    else {
      row.push(button(t('Обновить статус', 'Statusu yenilə', 'Refresh status'), 'access.refresh', {}, true, state.busy));
      row.push(button(t('Пригласить друга', 'Dostunu dəvət et', 'Invite a friend'), 'access.invite', {}, true, state.busy));
      if (access.status === 'EXPIRED' && state.expiredActions) row.push(button(t('Продлить', 'Uzat', 'Renew'), 'expired.renew', {}, false, state.busy));
      row.push(button(t('Выйти', 'Çıxış', 'Sign out'), 'access.logout', {}, true, state.busy));
    }
    if (state.activationRequests) row.push(button(t('Оплатить PRO', 'PRO ödə', 'Pay for PRO'), 'pay', {}, false, state.busy));
    row.push(button(t('Продолжить', 'Davam et', 'Continue'), 'access.continue', {}, true));
    row.push(button(t('Закрыть приложение', 'Tətbiqi bağla', 'Exit the app'), 'app.exit', {}, true));
    nodes.push(el('div', { 'class': 'row' }, row));
    return nodes;
  };

  pages.appupdate = function () {
    var nodes = [dialog ? header(t('Обновление', 'Yeniləmə', 'Update'), false) : el('header', {}, [el('img', { src: 'logo.png', alt: '' }), el('h1', { text: t('Обновление', 'Yeniləmə', 'Update') })])];
    if (state.campaignTitle) nodes.push(el('h2', { text: state.campaignTitle }));
    if (state.campaignMessage) nodes.push(text(state.campaignMessage));
    if (state.checking) nodes.push(text(t('Проверяем версию…', 'Versiya yoxlanılır…', 'Checking the version…')));
    if (state.required) nodes.push(text(t('Нужно обновить MIVO Tube', 'MIVO Tube yenilənməlidir', 'MIVO Tube needs an update') + (state.latestVersion ? ' · ' + state.latestVersion : '')));
    if (state.updateTotal > 0) nodes.push(bar(state.updateDone / state.updateTotal), text(Math.round(100 * state.updateDone / state.updateTotal) + '%'));
    if (state.updateInstalling) nodes.push(text(t('Устанавливаем обновление…', 'Yeniləmə quraşdırılır…', 'Installing the update…')));
    if (state.error) nodes.push(text(state.error, 'error'));
    if (!dialog) {
      var row = [button(t('Проверить', 'Yoxla', 'Check'), 'app.check', {}, true, state.busy)];
      if (state.required) row.push(button(t('Обновить', 'Yenilə', 'Update'), 'app.update', {}, false, state.busy));
      nodes.push(el('div', { 'class': 'row' }, row));
    }
    return nodes;
  };

  pages.folderpicker = function () {
    var nodes = [header(t('Сохранить офлайн', 'Oflayn saxla', 'Save offline'), false), languages()];
    if (state.loading) nodes.push(text(t('Загружаем папки…', 'Qovluqlar yüklənir…', 'Loading folders…')));
    (state.folders || []).forEach(function (folder) {
      nodes.push(el('div', { 'class': 'item' }, [
        el('div', { 'class': 'grow', text: folderName(folder) + ' (' + folder.count + ')' }),
        button(t('Выбрать', 'Seç', 'Choose'), 'folder.select', { id: folder.id }, false, state.busy)
      ]));
    });
    nodes.push(field('folderName', t('Новая папка', 'Yeni qovluq', 'New folder')));
    nodes.push(el('button', { text: t('Создать', 'Yarat', 'Create'), onclick: function () { send('folder.create', { name: value('folderName') }); } }));
    if (state.saveState) {
      nodes.push(el('h2', { text: state.selectedFolderName || folderName({}) }));
      nodes.push(bar((state.saveProgress || 0) / 100), text(state.saveState + ' · ' + (state.savePhase || '')));
    }
    if (state.saveError) nodes.push(text(state.saveError, 'error'));
    if (state.libraryError) nodes.push(text(state.libraryError, 'error'));
    return nodes;
  };

  pages.timer = function () {
    var nodes = [header(t('Таймер сна', 'Yuxu taymeri', 'Sleep timer'), false), languages()];
    if (state.timerRemaining > 0) nodes.push(text(t('Осталось ', 'Qalıb ', 'Remaining ') + clock(state.timerRemaining)), button(t('Остановить', 'Dayandır', 'Stop'), 'timer.stop', {}, true));
    nodes.push(el('div', { 'class': 'row' }, [15, 30, 45, 60, 90].map(function (minutes) {
      return button(minutes + ' ' + t('мин', 'dəq', 'min'), 'timer.start', { minutes: minutes }, true);
    })));
    var custom = el('input', { type: 'number', id: 'minutes', min: 1, max: 720, value: 20 });
    nodes.push(el('div', { 'class': 'row' }, [custom, el('button', { text: t('Запустить', 'Başlat', 'Start'), onclick: function () {
      send('timer.start', { minutes: Math.max(1, Math.min(720, Math.round(Number(custom.value) || 1))) });
    } })]));
    return nodes;
  };

  pages.offer = function () {
    return [header('MIVO PRO', false), languages(),
      text(t('Эта функция доступна в MIVO PRO.', 'Bu funksiya MIVO PRO-da mövcuddur.', 'This feature is part of MIVO PRO.')),
      el('div', { 'class': 'row' }, [
        button(t('Аккаунт', 'Hesab', 'Account'), 'account'),
        button(t('Оплатить', 'Ödə', 'Pay'), 'pay', {}, true)
      ])];
  };

  pages.video = function () {
    return [header(t('Скачать видео', 'Videonu yüklə', 'Download video'), false), languages(),
      button(t('Всё видео', 'Bütün video', 'Full video'), 'video.full'),
      el('h2', { text: t('Фрагмент', 'Fraqment', 'Clip') }),
      el('div', { 'class': 'row' }, [field('start', '0:00'), field('end', '1:00')]),
      el('button', { text: t('Скачать фрагмент', 'Fraqmenti yüklə', 'Download clip'), onclick: function () {
        send('video.clip', { start: value('start'), end: value('end') });
      } })];
  };

  function render() {
    var keep = {};
    Array.prototype.forEach.call(app.querySelectorAll('input[id]'), function (node) { keep[node.id] = node.value; });
    var build = pages[page] || function () { return [text(page)]; };
    var nodes = build();
    // A refused action's message shows on every page, right below its header.
    if (state.message) nodes.splice(1, 0, text(state.message, 'message'));
    app.replaceChildren.apply(app, nodes);
    Object.keys(keep).forEach(function (id) { var node = document.getElementById(id); if (node && node.type !== 'range') node.value = keep[id]; });
    if (dialog) send('layout.height', { height: Math.ceil(document.documentElement.scrollHeight) });
    var video = document.getElementById('video');
    if (video) {
      var box = video.getBoundingClientRect();
      send('player.layout', { top: box.top, left: box.left, width: box.width, height: box.height });
    }
  }

  window.Mivo = {
    update: function (next) { state = next || {}; render(); },
    closeOverlay: function () {
      if (overlay == null) return false;
      overlay = null;
      render();
      return true;
    }
  };
  send('ready');
})();
