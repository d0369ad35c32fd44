// Luinin silta. MainActivity.sivuValmis ajaa tämän jokaisella omalla sivulla, kun sivu on
// latautunut; LuinApp on Silta.java.
(function () {
    // onPageFinished voi tulla samalle sivulle uudelleen: kuuntelijat lisätään vain kerran.
    if (window.__luinLataa) {
        return;
    }

    function kentta() {
        var e = document.activeElement;
        return !!e && (e.tagName === 'INPUT' || e.tagName === 'TEXTAREA' || e.isContentEditable);
    }

    // Sama sääntö kuin Osoitteet.avoinTeksti.
    function lukija() {
        return location.pathname === '/luin.html' && /^#(id|u)=/.test(location.hash);
    }

    // Sivun tausta: bodyn, tai läpinäkyvän bodyn alta html-elementin.
    function vari() {
        var tausta = document.body ? getComputedStyle(document.body).backgroundColor : '';
        if (!tausta || tausta === 'transparent' || /^rgba\(.*,\s*0\)$/.test(tausta)) {
            tausta = getComputedStyle(document.documentElement).backgroundColor;
        }
        return tausta;
    }

    function ilmoita() {
        LuinApp.tila(lukija(), kentta(), vari());
    }

    // Fokus on vaihtunut vasta tapahtuman jälkeen.
    function pian() {
        setTimeout(ilmoita, 0);
    }

    document.addEventListener('focusin', pian);
    document.addEventListener('focusout', pian);
    window.addEventListener('hashchange', ilmoita);

    // blob:- ja data:-lataukset (MainActivityn DownloadListener): sisältö Base64:nä
    // LuinApp.tallennalle. Epäonnistunut luku ei tallenna mitään.
    window.__luinLataa = function (osoite, nimi) {
        fetch(osoite).then(function (vastaus) {
            return vastaus.blob();
        }).then(function (blob) {
            var lukuri = new FileReader();
            lukuri.onload = function () {
                var data = lukuri.result;
                LuinApp.tallenna(nimi, blob.type, data.substring(data.indexOf(',') + 1));
            };
            lukuri.readAsDataURL(blob);
        }).catch(function () {});
    };

    ilmoita();
})();
