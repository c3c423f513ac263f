// The site stand-in's entry bundle: shows the app's version from the RenridexAndroid bridge.
const bridge = window.RenridexAndroid;
document.getElementById('app').textContent = 'ПоДелам ' + (bridge ? bridge.getVersion() : '');
window.openJob = (id) => { location.hash = '#/jobs/' + id; };
