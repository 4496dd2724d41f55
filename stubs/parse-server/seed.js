// Loads the sample content the admin side would have made: users, pledges with SVG overlays and
// sticker groups, filters, shares and share sheets. Run against a server with an empty database
// (start.sh makes a new one); prints the ids it made.
const zlib = require('zlib');
const Parse = require('parse/node');
const config = require('./config');

Parse.initialize(config.appId, undefined, config.masterKey);
Parse.serverURL = config.serverURL;
const MASTER = { useMasterKey: true };

// A solid-colour PNG of width x height.
function png(width, height, [r, g, b]) {
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
  });
  const crc = (buf) => {
    let c = 0xffffffff;
    for (const byte of buf) c = crcTable[(c ^ byte) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (type, data) => {
    const length = Buffer.alloc(4);
    length.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type), data]);
    const sum = Buffer.alloc(4);
    sum.writeUInt32BE(crc(body));
    return Buffer.concat([length, body, sum]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header.set([8, 2, 0, 0, 0], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(width * 3).map((_, i) => [r, g, b][i % 3])]);
  const pixels = zlib.deflateSync(Buffer.concat(Array(height).fill(row)));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', header),
    chunk('IDAT', pixels), chunk('IEND', Buffer.alloc(0))]);
}

const svg = (width, height, body) =>
  `<svg xmlns="http://www.w3.org/2000/svg" width="${width}" height="${height}" viewBox="0 0 ${width} ${height}">${body}</svg>`;

async function file(name, content, type) {
  return new Parse.File(name, { base64: Buffer.from(content).toString('base64') }, type).save(MASTER);
}

async function object(className, fields) {
  return new Parse.Object(className).save(fields, MASTER);
}

async function user(username, fields) {
  const u = new Parse.User();
  return u.save({ username, password: 'password', email: `${username}@example.com`, ...fields }, MASTER);
}

async function main() {
  const overlays = [
    await object('Overlay', { name: 'Frame', shadow: false,
      svgFile: await file('frame.svg', svg(200, 200, '<rect x="5" y="5" width="190" height="190" fill="none" stroke="#1565C0" stroke-width="10"/>'), 'image/svg+xml') }),
    await object('Overlay', { name: 'Banner', shadow: true,
      svgFile: await file('banner.svg', svg(200, 200, '<rect x="0" y="160" width="200" height="40" fill="#1565C0"/>'), 'image/svg+xml') }),
  ];
  const sticker = async (name, body) => object('Sticker', { name,
    svgFile: await file(`${name}.svg`, svg(100, 100, body), 'image/svg+xml') });
  const groups = [
    await object('StickerGroup', { name: 'Water', stickers: [
      await sticker('drop', '<circle cx="50" cy="60" r="35" fill="#29B6F6"/>'),
      await sticker('wave', '<rect x="0" y="40" width="100" height="30" fill="#0277BD"/>')] }),
    await object('StickerGroup', { name: 'Sun', stickers: [
      await sticker('sun', '<circle cx="50" cy="50" r="45" fill="#FFB300"/>')] }),
  ];
  const water = await object('Pledge', {
    active: true, charityString: 'Clean Water Fund', donorString: 'Acme Corp',
    explanationText: 'Acme Corp gives to the Clean Water Fund for every network you share to.',
    learnMoreURL: 'http://charity.example/water', placeholderText: 'Water is life because...',
    donationPerShare: 2.0, donationTotal: 100.0, overlays, stickerGroups: groups,
    charityLogo: await file('water_logo.png', png(32, 32, [2, 119, 189]), 'image/png'),
  });
  const trees = await object('Pledge', {
    active: false, charityString: 'Tree Trust', donorString: 'Green Bank',
    explanationText: 'Green Bank planted a tree for every share.', learnMoreURL: 'http://charity.example/trees',
    donationPerShare: 1.0, donationTotal: 500.0, overlays: [overlays[0]], stickerGroups: [groups[1]],
  });

  await object('Filter', { name: 'Original', priority: 0,
    shader: 'varying highp vec2 textureCoordinate; uniform sampler2D inputImageTexture;\n'
      + 'void main() { gl_FragColor = texture2D(inputImageTexture, textureCoordinate); }' });
  await object('Filter', { name: 'Ocean', priority: 1,
    shader: 'varying highp vec2 textureCoordinate; uniform sampler2D inputImageTexture; uniform sampler2D inputImageTexture2;\n'
      + 'void main() { gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate), texture2D(inputImageTexture2, textureCoordinate), 0.3); }',
    inputImageTexture2: await file('ocean.png', png(16, 16, [0, 96, 160]), 'image/png') });

  const alice = await user('alice', { donated: 1.5, bio: 'Swimmer' });
  const bob = await user('bob', { donated: 0.5, bio: '' });
  const carol = await user('carol', { donated: 0 });

  const share = async (author, pledge, text, colour, extra = {}) => {
    const s = await object('Share', {
      fromUser: author, fromUserUsername: author.get('username'), pledgeObj: pledge, shareText: text,
      donated: 0.5, likeUsers: [], hidden: false,
      finalImage: await file('final.png', png(64, 64, colour), 'image/png'),
      finalImageThumbnail: await file('thumb.png', png(16, 16, colour), 'image/png'), ...extra });
    await author.save({ shares: (author.get('shares') || []).concat([s]) }, MASTER);
    return s;
  };
  const s1 = await share(alice, water, 'Clean water for all', [41, 182, 246], { donated: 1.5, likeUsers: [bob] });
  const s2 = await share(bob, water, 'Every drop counts', [2, 119, 189]);
  const s3 = await share(carol, trees, 'A reported photo', [67, 160, 71], { hidden: true, reported: true });

  const sheet = await object('ShareSheet', { feedTitle: 'Making waves', pledgeObj: water, shareObjs: [s1, s2] });
  const hiddenSheet = await object('ShareSheet', { feedTitle: 'Nothing to see', pledgeObj: trees, shareObjs: [s3] });

  console.log(JSON.stringify({
    users: { alice: alice.id, bob: bob.id, carol: carol.id },
    pledges: { water: water.id, trees: trees.id },
    shares: { s1: s1.id, s2: s2.id, s3: s3.id },
    sheets: { sheet: sheet.id, hiddenSheet: hiddenSheet.id },
  }));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
