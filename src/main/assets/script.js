// Added to the body of every page the app shows (injectJS); the page scripts
// the app needs are sent by MainActivity itself.
