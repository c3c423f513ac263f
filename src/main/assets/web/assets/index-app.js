// The web app's entry bundle as the APK ships it; the site replaces it with its current build.
document.getElementById('app').textContent = 'ПоДелам';
